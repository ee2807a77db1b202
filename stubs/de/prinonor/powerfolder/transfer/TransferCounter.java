// Stand-in for the host program's transfer counter: a running total of bytes.
package de.prinonor.powerfolder.transfer;

import java.util.concurrent.atomic.AtomicLong;

public class TransferCounter {

    private final AtomicLong bytes = new AtomicLong();

    public void bytesTransferred(long count) {
        bytes.addAndGet(count);
    }

    public long getBytesTransferred() {
        return bytes.get();
    }

    @Override
    public String toString() {
        return bytes.get() + " bytes";
    }
}
