/*
 * Keeps a copy of every byte read through it so those bytes can be replayed from getCachedStream.
 */
package com.solvavo.middleware.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InputStreamWrapper extends InputStream {

    private InputStream inputStream;
    /**
     * Shared live with each cached stream, so a replay also sees bytes read after it was made.
     */
    private List<Byte> buffer = new ArrayList<Byte>();

    public InputStreamWrapper(InputStream inputStream) throws IOException {
        this.inputStream = inputStream;
    }

    // Returns a stream that replays the bytes read through this wrapper so far
    public InputStream getCachedStream() {
        return new InputStream() {
            int index = 0;

            @Override
            public int read() throws IOException {
                if (index >= buffer.size()) {
                    return -1;
                } else {
                    // Masking turns the stored signed byte back into 0 to 255, so byte -1 becomes
                    // 255 and is never taken for end of stream.
                    return buffer.get(index++) & 0xFF;
                }
            }

        };
    }

    @Override
    public int read() throws IOException {
        int b = this.inputStream.read();
        if (b != -1) {
            this.buffer.add((byte) b);
        }
        return b;
    }
}
