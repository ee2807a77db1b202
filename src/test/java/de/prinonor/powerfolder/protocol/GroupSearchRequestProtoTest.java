/*
 * Builds a GroupSearchRequest with all three string fields set and round-trips it through bytes,
 * checking each getter and whole-message equality. It then drops the last three bytes and expects
 * parsing to fail.
 */
package de.prinonor.powerfolder.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

import com.google.protobuf.InvalidProtocolBufferException;

import de.prinonor.powerfolder.protocol.GroupSearchRequestProto.GroupSearchRequest;

public class GroupSearchRequestProtoTest {

    @Test
    public void roundTripsAllFieldsAndRejectsTruncatedBytes() throws Exception {
        GroupSearchRequest request = GroupSearchRequest.newBuilder()
            .setClazzName("GroupSearchRequest")
            .setRequestCode("req-42")
            .setKeyword("Vertrieb Müller")
            .build();
        // The keyword "Vertrieb Müller" has 15 characters but 16 UTF-8 bytes, since ü takes two.
        // Cutting 3 bytes leaves 13 of them, and the round trip also covers non-ASCII encoding.
        byte[] bytes = request.toByteArray();

        GroupSearchRequest parsed = GroupSearchRequest.parseFrom(bytes);
        assertEquals("GroupSearchRequest", parsed.getClazzName());
        assertEquals("req-42", parsed.getRequestCode());
        assertEquals("Vertrieb Müller", parsed.getKeyword());
        assertEquals(request, parsed);

        // Cut inside the last string (keyword): its length prefix promises more bytes than remain.
        byte[] truncated = Arrays.copyOf(bytes, bytes.length - 3);
        assertThrows(InvalidProtocolBufferException.class, () -> GroupSearchRequest.parseFrom(truncated));
    }
}
