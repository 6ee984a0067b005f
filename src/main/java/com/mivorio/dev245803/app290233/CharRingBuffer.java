/*
 * Fixed-size circular buffer of chars whose capacity is a power of two, so indices wrap by masking
 * with capacity minus one. readIndex marks the first char and size counts the stored chars. Chars
 * can be added or removed at either end, and adding to a full buffer overwrites a char instead of
 * growing. endsWith compares the newest chars with a sequence, and toString copies the contents
 * out in order, joining the two pieces when they wrap.
 */
package com.mivorio.dev245803.app290233;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    final char[] buffer;
    int mask;
    int readIndex;
    int size;

    /**
     * Capacity is at least 4, and otherwise minCapacity rounded up to a power of two: 5 gives 8,
     * and 8 stays 8.
     */
    public CharRingBuffer(int minCapacity) {
        int capacity;
        if (minCapacity < 4) {
            capacity = 4;
        } else {
            // round up to the next power of two
            capacity = minCapacity - 1;
            capacity |= capacity >>> 1;
            capacity |= capacity >>> 2;
            capacity |= capacity >>> 4;
            capacity |= capacity >>> 8;
            // The shifts copy the highest set bit into every lower bit: 5 - 1 = 4 (binary 100)
            // becomes 111 = 7, plus 1 gives 8.
            capacity = (capacity | (capacity >>> 16)) + 1;
        }
        this.buffer = new char[capacity];
        this.mask = this.buffer.length - 1;
    }

    public final int available() {
        return this.buffer.length - this.size;
    }

    public final void addFirst(char c) {
        // Stepping back from slot 0 wraps to the last slot, since -1 & mask equals mask.
        this.readIndex = (this.readIndex - 1) & this.mask;
        this.buffer[this.readIndex] = c;
        // When full, the new readIndex is the slot of the newest char, so that char is overwritten
        // and size stays at capacity.
        if (this.size != this.buffer.length) {
            this.size++;
        }
    }

    public final boolean endsWith(CharSequence charSequence) {
        boolean endsWith = false;
        if (this.size >= charSequence.length()) {
            int count = charSequence.length();
            // offset can pass the end of the array and the mask wraps each index: with capacity 8,
            // readIndex 6, size 4 and a length-2 sequence, offset is 8 and slots 0 and 1 are
            // compared.
            int offset = (this.readIndex + this.size) - charSequence.length();
            for (int x = 0; x < count; x++) {
                if (this.buffer[(offset + x) & this.mask] != charSequence.charAt(x)) {
                    return endsWith;
                }
            }
            endsWith = true;
        }
        return endsWith;
    }

    public final boolean endsWith(char[] charArray) {
        boolean endsWith = false;
        if (this.size >= charArray.length) {
            int count = charArray.length;
            int offset = (this.readIndex + this.size) - charArray.length;
            for (int x = 0; x < count; x++) {
                if (this.buffer[(offset + x) & this.mask] != charArray[x]) {
                    return endsWith;
                }
            }
            endsWith = true;
        }
        return endsWith;
    }

    /**
     * Throws NoSuchElementException when empty, while peekFirst and peekLast return char 0
     * instead.
     */
    public final char removeFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException();
        }
        char c = this.buffer[this.readIndex];
        this.readIndex = (this.readIndex + 1) & this.mask;
        this.size--;
        return c;
    }

    public final boolean addLast(char e) {
        // On a full buffer the write slot equals readIndex, so the oldest char is overwritten and
        // readIndex moves forward one. The method always returns true.
        this.buffer[((this.readIndex + this.size) & this.mask)] = e;
        if (this.size == this.buffer.length) {
            this.readIndex = (this.readIndex + 1) & this.mask;
        } else {
            this.size++;
        }
        return true;
    }

    public final char peekFirst() {
        if (this.size == 0) {
            return 0;
        }
        return this.buffer[this.readIndex];
    }

    public final char peekLast() {
        if (this.size == 0) {
            return 0;
        }
        return this.buffer[((this.readIndex + this.size) - 1) & this.mask];
    }

    @Override
    public final String toString() {
        char[] carr = new char[this.size];
        if (this.size > 0) {
            // writeIndex is the slot after the last char. When the buffer is full it equals
            // readIndex, which leads to one straight copy if readIndex is 0 and otherwise to the
            // two-part wrapped copy.
            int writeIndex = (this.readIndex + this.size) & this.mask;
            if (this.readIndex < writeIndex) {
                System.arraycopy(this.buffer, this.readIndex, carr, 0, this.size);
            } else if (this.readIndex == 0) {
                System.arraycopy(this.buffer, 0, carr, 0, this.size);
            } else if (this.readIndex >= writeIndex) {
                int len = this.buffer.length - this.readIndex;
                System.arraycopy(this.buffer, this.readIndex, carr, 0, len);
                System.arraycopy(this.buffer, 0, carr, len, writeIndex);
            }
        }
        return new String(carr);
    }
}
