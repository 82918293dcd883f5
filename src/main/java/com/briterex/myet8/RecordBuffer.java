/*
 * Growable array of 16-bit samples for audio being recorded. append writes at endPtr and doubles
 * the backing array when it runs out of room; clearBuffer zeroes the contents; removeOldData keeps
 * only the latest PRESERVE_SAMPLE_LENGTH samples. Nothing is synchronized, so only one thread may
 * use a buffer at a time.
 */
package com.briterex.myet8;

import java.util.Arrays;

class RecordBuffer {
    final int MAX_BUFFER_LENGTH = 13230000;
    final int BEGIN_BUFFER_LENGTH = 16;
    public short[] buffer = new short[BEGIN_BUFFER_LENGTH];
    /**
     * Count of valid samples; positions from endPtr to buffer.length are spare capacity.
     */
    int endPtr;


    public static final int PRESERVE_SAMPLE_LENGTH = 22050; //preserve 1 sec audio for renew.

    public void clearBuffer() {
        Arrays.fill(buffer, (short) 0);
        endPtr = 0;
    }

    public void removeOldData(){
        int leftLength = 0;
        // keep only the most recent samples at the start of the buffer
        if(getDataLength() > PRESERVE_SAMPLE_LENGTH){
            leftLength = PRESERVE_SAMPLE_LENGTH;
        }else{
            leftLength = getDataLength();
        }
        short[] backupBuffer = new short[leftLength];
        // With 30000 samples held, the last 22050 (starting at index 7950) move to the front and
        // endPtr becomes 22050. With 22050 or fewer, the data keeps its place.
        System.arraycopy(buffer, (getDataLength() - leftLength), backupBuffer, 0, leftLength);
        System.arraycopy(backupBuffer, 0, buffer, 0, leftLength);
        endPtr = leftLength;
    }

    public void append(short[] data, int length) {
        if (endPtr + length > buffer.length)
            expandBuffer(endPtr + length);
        System.arraycopy(data, 0, buffer, endPtr, length);
        endPtr += length;
    }

    public int getDataLength() {
        return endPtr;
    }

    /**
     * Doubles the current capacity until it covers requiredLength; from 16 with 40 required, it
     * grows to 32 and then 64. The doubling stops once MAX_BUFFER_LENGTH is reached or passed.
     */
    private void expandBuffer(int requiredLength) {
        int length = buffer.length;
        while (length < requiredLength && length < MAX_BUFFER_LENGTH)
            length *= 2;
        short[] newBuffer = new short[length];
        System.arraycopy(buffer, 0, newBuffer, 0, endPtr);
        buffer = newBuffer;
    }
}
