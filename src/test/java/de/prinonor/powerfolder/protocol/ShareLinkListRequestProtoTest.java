/*
 * Round-trips a ShareLinkListRequest with its three string fields set, checking each getter and
 * whole-message equality. A three-byte truncation must then fail to parse.
 */
package de.prinonor.powerfolder.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

import com.google.protobuf.InvalidProtocolBufferException;

import de.prinonor.powerfolder.protocol.ShareLinkListRequestProto.ShareLinkListRequest;

public class ShareLinkListRequestProtoTest {

    @Test
    public void roundTripsAllFieldsAndRejectsTruncatedBytes() throws Exception {
        ShareLinkListRequest request = ShareLinkListRequest.newBuilder()
            .setClazzName("ShareLinkListRequest")
            .setRequestCode("req-9")
            .setFolderId("folder-5678")
            .build();
        // The folderId "folder-5678" is 11 ASCII bytes, so cutting 3 leaves 8, which is fewer than
        // its length prefix announces.
        byte[] bytes = request.toByteArray();

        ShareLinkListRequest parsed = ShareLinkListRequest.parseFrom(bytes);
        assertEquals("ShareLinkListRequest", parsed.getClazzName());
        assertEquals("req-9", parsed.getRequestCode());
        assertEquals("folder-5678", parsed.getFolderId());
        assertEquals(request, parsed);

        // Cut inside the last string (folderId): its length prefix promises more bytes than remain.
        byte[] truncated = Arrays.copyOf(bytes, bytes.length - 3);
        assertThrows(InvalidProtocolBufferException.class, () -> ShareLinkListRequest.parseFrom(truncated));
    }
}
