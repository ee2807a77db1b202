/*
 * Round-trips a ShareLinkInfoRequest with all four string fields set, checking each getter and
 * whole-message equality. A three-byte truncation must then fail to parse. The path contains a
 * non-ASCII letter, so UTF-8 encoding is covered as well.
 */
package de.prinonor.powerfolder.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

import com.google.protobuf.InvalidProtocolBufferException;

import de.prinonor.powerfolder.protocol.ShareLinkInfoRequestProto.ShareLinkInfoRequest;

public class ShareLinkInfoRequestProtoTest {

    @Test
    public void roundTripsAllFieldsAndRejectsTruncatedBytes() throws Exception {
        ShareLinkInfoRequest request = ShareLinkInfoRequest.newBuilder()
            .setClazzName("ShareLinkInfoRequest")
            .setRequestCode("req-7")
            .setFileRelativePath("docs/Übersicht.pdf")
            .setFolderId("folder-1234")
            .build();
        // The folderId "folder-1234" is 11 ASCII bytes, so removing 3 leaves 8 of them, still
        // inside the string and past its tag and length prefix.
        byte[] bytes = request.toByteArray();

        ShareLinkInfoRequest parsed = ShareLinkInfoRequest.parseFrom(bytes);
        assertEquals("ShareLinkInfoRequest", parsed.getClazzName());
        assertEquals("req-7", parsed.getRequestCode());
        assertEquals("docs/Übersicht.pdf", parsed.getFileRelativePath());
        assertEquals("folder-1234", parsed.getFolderId());
        assertEquals(request, parsed);

        // Cut inside the last string (folderId): its length prefix promises more bytes than remain.
        byte[] truncated = Arrays.copyOf(bytes, bytes.length - 3);
        assertThrows(InvalidProtocolBufferException.class, () -> ShareLinkInfoRequest.parseFrom(truncated));
    }
}
