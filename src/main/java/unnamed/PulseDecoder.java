/*
 * Decodes a byte frame from 16-bit audio in which data is carried by pulse widths counted in
 * samples. More than ten short pulses followed by a medium pulse mark sync; after that, two short
 * pulses repeat the previous bit and one long pulse flips it. decodeFrame tries each
 * pulse-measuring strategy of decodeWithType in turn and accepts the first result that passes
 * isValidFrame's header, length and CRC-8 checks. findSyncAny and hasEndPulse serve the recorder:
 * the first looks for a preamble with two threshold methods, the second for a pulse longer than 49
 * samples. Smaller helpers measure half-wave lengths by edge search, amplitude thresholds or runs
 * of one sign.
 */
package unnamed;

import android.util.Log;

public final class PulseDecoder {

    private static String logTag = new String();

    public static void log(String msg) {
        if(enable) {
            Log.d(logTag, msg);
        }
    }

    private static boolean enable = false;
    /**
     * When enabling, an empty TAG falls back to a fixed default tag; when disabling, TAG is stored
     * as given.
     */
    public static void enableLogging(String TAG, boolean enableFlag) {
        enable = enableFlag;
        if( enable ) {
            if(TAG.length() < 1) {
                PulseDecoder.logTag = "acme-reader";
            } else {
                PulseDecoder.logTag = TAG;
            }

        } else {
            PulseDecoder.logTag = TAG;
        }
    }

    /**
     * CRC-8 calculation (polynomial 0x07).
     * @param byteBuffer - Byte array to calculate the CRC on.
     * @param len - Length of the byte array to calculate CRC on.
     * @return One byte CRC number.
     */
    private static byte computeChecksum(byte[] byteBuffer, int len) {
        byte crc = 0x00;
        int i = 0;
        int j = 0;
        for( i=0; i<len; i++ )
        {
            crc ^= byteBuffer[i];
            for( j=0; j<8; j++ )
            {
                if( (crc & 0x80) > 0 ) {
                    crc = (byte)((crc << 1) ^ 0x07);
                } else {
                    crc <<= 1;
                }
            }
        }
        return crc;
    }

    /**
     * Two layouts are accepted, chosen by the first byte. With 0x60 the frame must be exactly 131
     * bytes. With 0x02 the second byte must equal the total minus 4 and the second-to-last byte
     * must be 0x03, so a 10-byte frame needs 6 and 0x03 at index 8. Both layouts need a CRC of 0
     * over the whole frame, including its trailing CRC byte.
     */
    private static boolean isValidFrame(byte[] frame, int bytes) {
        if( (frame[0] & 0xFF) == 0x60 ) {
            if( 131 != bytes ) {
                return false;
            }
            byte crc = computeChecksum(frame, bytes);
            if( 0 == crc ) {
                return true;
            } else {
                return false;
            }
        } else if( frame[0] == 0x02 ) {
            if( (frame[1] & 0xFF) != bytes-4 ) {
                return false;
            }
            if( frame[bytes-2] != 0x03 ) {
                return false;
            }
            byte crc = computeChecksum(frame, bytes);
            if( 0 == crc ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only types 0 to 3 have a strategy; for 4 to 9, decodeWithType returns 0 at once.
     */
    private static final int[] decodeTypes = {0,1,2,3,4,5,6,7,8,9};

    /**
     * sampleCount is an end index, and decoding always starts at sample 0. Each attempt starts
     * from a zeroed byteBuffer. The result is the byte count of the first valid frame, or 0.
     */
    public static int decodeFrame(short[] sampleBuffer, int sampleCount, byte[] byteBuffer) {
        int bytes = 0;
        for(int decodeType : decodeTypes) {
            // 解码类型：
            // 0 -- 按跳变沿测量脉宽
            // 1 -- 以峰值幅度的2/3为阈值测量脉宽
            // 2 -- 去直流后以平均幅度为阈值测量脉宽
            // 3 -- 另一种跳变沿搜索方式测量脉宽
            // 其他类型直接失败
            for(int i = 0; i < byteBuffer.length; i++) {
                byteBuffer[i] = 0;
            }
            bytes = PulseDecoder.decodeWithType(sampleBuffer, 0, sampleCount, byteBuffer, decodeType);
            if( bytes > 0 ) {
                if ( isValidFrame(byteBuffer, bytes) ) {
                    log("decodeType : " + decodeType);
                    return bytes;
                } else {
                    continue;
                }
            }
        }
        return 0;  // 全部失败了
    }

    /***
     * 解码
     * @param sampleBuffer
     * @param startPosition
     * @param sampleCount
     * @param byteBuffer
     * @return byteCount
     */
    public static int decodeWithType(short[] sampleBuffer, int startPosition, int sampleCount, byte[] byteBuffer, int decodeType) {
        boolean foundSync = false;
        int syncCount = 0;
        int syncPulseSum = 0;
        int pulseLength = 0;
        double shortPulseWidth = 0; // 同步头短脉冲的平均宽度
        double longPulseWidth = 0;  // 长脉冲宽度，为 shortPulseWidth 的2倍
        int pulseIndex = 0;
        int outputByteCount = 0;
        byte byteStream = 0;
        int bitCount = 0;           // 当前字节已收集的位数
        int prevBit = 0;            // 前一个位的值
        int missingCount = 0;       // 连续偏短的长脉冲个数
        boolean useEdge = true;     // 判断脉冲跳变沿
        int shortPulseCount = 0;    // 连续短脉冲计数

        // 44-sample window, used only by type 2.
        short[] halfPulse = new short[44];
        int avgAmplitude = 0;

        // The last 176 samples (44 * 4) are left unvisited so measuring windows reaching
        // pulseIndex + 176 stay inside sampleCount.
        for(pulseIndex = startPosition; pulseIndex < sampleCount - 44 * 4; pulseIndex += pulseLength) {
            useEdge = !useEdge;

            if(decodeType == 0) {
                pulseLength = measurePulseLength(sampleBuffer,
                        pulseIndex, pulseIndex + 44 * 4, useEdge, 3);
            } else if( 2 == decodeType) {
                // Type 2 works on a DC-removed copy of the next 44 samples, leaving the caller's
                // samples untouched.
                System.arraycopy(sampleBuffer , pulseIndex , halfPulse , 0 , halfPulse.length);
                removeDcOffset(halfPulse, 0, halfPulse.length);
                avgAmplitude = averageAmplitude(halfPulse, 0, halfPulse.length);
                // averageAmplitude never returns less than 500, so an average of exactly 500 is
                // used as the threshold unchanged, while 900 becomes 600.
                if( avgAmplitude > 500 ) { // 信号的平均幅度
                    avgAmplitude = avgAmplitude * 2 / 3;
                }
                pulseLength = measureToThreshold(halfPulse, 0, halfPulse.length,
                        avgAmplitude, useEdge);
            } else if( 1 == decodeType ) {
                // peakAmplitude has a floor of 500, so this threshold is at least 333.
                avgAmplitude = peakAmplitude(sampleBuffer, pulseIndex, pulseIndex+44);
                avgAmplitude = avgAmplitude * 2 / 3;
                pulseLength = measureToThreshold(sampleBuffer, pulseIndex, sampleBuffer.length,
                        avgAmplitude, useEdge);
            } else if( 3 == decodeType ) {
                pulseLength = measureAltPulseLength(sampleBuffer, pulseIndex, pulseIndex + 44 * 4, useEdge, 3);
            } else {
                return 0;
            }

            if (foundSync) {
                // 存在同步头，开始处理数据部分
                int bit;
                // The first short of a pair is held back by continue; only the second emits a bit
                // equal to prevBit.
                if( pulseLength < shortPulseWidth*1.5 && pulseLength > 5) {
                    // 两个短脉冲组成一个与前一位相同的位
                    shortPulseCount++;
                    bit = prevBit;
                    if ( shortPulseCount < 2 ) {
                        continue;
                    }
                    shortPulseCount = 0;
                    missingCount = 0;
                } else if( pulseLength < longPulseWidth*1.5 ) {
                    // 长脉冲表示位翻转
                    shortPulseCount = 2;
                    // Setting shortPulseCount to 2 here, like the 1 set at sync, makes the next
                    // short pulse emit a bit at once instead of waiting for its pair.
                    bit = 1 - prevBit;
                    if ( pulseLength < longPulseWidth ) {  //(计算缺失值)
                        missingCount++;
                        // The expression reduces to longPulseWidth, and because pulseLength is
                        // also the loop step, a long pulse measured short is advanced by a full
                        // long width, e.g. 22 rather than 19 samples.
                        pulseLength = (int) (longPulseWidth * missingCount - longPulseWidth * (missingCount - 1));
                    } else {
                        missingCount = 0;
                    }
                } else {
                    // A pulse too long for data ends the frame: completed bytes forming a valid
                    // frame are returned, otherwise all state resets and the sync search starts
                    // again.
                    missingCount = 0;

                    // 脉宽超出范围，若已收到完整数据帧则返回
                    if (outputByteCount > 0 && isValidFrame(byteBuffer, outputByteCount)) {
                        return outputByteCount;
                    }

                    outputByteCount = 0;
                    bitCount = 0;
                    syncCount = 0;
                    syncPulseSum = 0;
                    foundSync = false;
                    continue;  // 继续判断是否存在同步头
                }

                // Bits are shifted in MSB first, and each completed byte is stored after its
                // eighth bit.
                byteStream = (byte) ((byteStream << 1) | bit);  // 收集bit信息
                prevBit = bit;
                if(++bitCount > 7) {
                    // Received a complete byte.
                    bitCount = 0;
                    // Once byteBuffer is full the count is returned and the ninth completed byte
                    // is dropped.
                    if (outputByteCount >= byteBuffer.length) {
                        // End of buffer reached.
                        return outputByteCount;
                    }
                    byteBuffer[outputByteCount++] = byteStream;
                    byteStream = 0;
                }
            } else {
                // Sync search: pulses of 6 to 15 samples add to the run, 16 to 26 end the preamble
                // if more than ten shorts came first, and anything shorter or longer resets the
                // run.
                if( pulseLength < 6 ) {
                    syncPulseSum = 0;
                    syncCount = 0;
                } else if( pulseLength < 16 ) {
                    // 同步头短脉冲
                    syncPulseSum += pulseLength;
                    syncCount++;  // 累计发现的连续短脉冲个数
                } else if( pulseLength < 27 ) {
                    // 同步头需要超过10个短脉冲
                    if( syncCount > 10 ) {
                        foundSync = true;
                        shortPulseCount = 1;
                        shortPulseWidth = (double) syncPulseSum / syncCount;
                        longPulseWidth = 2 * shortPulseWidth;
                        prevBit = 1;
                    }
                } else {
                    // 忽略太长的脉冲
                    syncPulseSum = 0;
                    syncCount = 0;
                }
            }
        }
        // The bytes collected so far are returned even without a terminating pulse; decodeFrame
        // then validates them.
        return outputByteCount;
    }

    /**
     * Slides a window of riseDistance samples from offsetStart and keeps the end index of the
     * largest rise whose last sample exceeds 500 and whose next four samples are positive. The
     * bound keeps that lookahead below offsetEnd, and offsetEnd is returned when nothing
     * qualifies.
     */
    private static int findPositiveRise(short[] buffer, int offsetStart, int offsetEnd, int riseDistance) {
        int pulseStep = 0;
        int pulseRise = offsetEnd;
        for(int j = 0; j+offsetStart+riseDistance-1 < offsetEnd-4; j++) {
            // 寻找上升幅度最大、终点大于500且其后4个采样为正的位置
            if( buffer[j+offsetStart+riseDistance-1] - buffer[j+offsetStart] > pulseStep ) {
                if( (buffer[j+offsetStart+riseDistance-1]  > 500)
                        && (buffer[j+offsetStart+riseDistance] > 0)
                        && (buffer[j+offsetStart+riseDistance+1] > 0)
                        && (buffer[j+offsetStart+riseDistance+2] > 0)
                        && (buffer[j+offsetStart+riseDistance+3] > 0) ) {
                    pulseStep = buffer[j+offsetStart+riseDistance-1] - buffer[j+offsetStart];
                    pulseRise = j+offsetStart+riseDistance-1;
                }
            }
        }
        return pulseRise;
    }

    /**
     * Keeps the end index of the largest increase across fallDistance samples whose first sample
     * is above -500 and last sample below zero, or offsetEnd if none.
     */
    private static int findNegativeFall(short[] buffer, int offsetStart, int offsetEnd, int fallDistance) {
        int pulseStep = 0;
        int pulseFall = offsetEnd;
        for(int j = 0; j+offsetStart+fallDistance-1 < offsetEnd-4; j++) {
            // 寻找上升幅度最大、起点大于-500且终点为负的位置
            if(buffer[j+offsetStart+fallDistance-1] - buffer[j+offsetStart]  > pulseStep ) {
                if( (buffer[j+offsetStart] > -500 )
                        && (buffer[j+offsetStart+fallDistance-1] < 0 ) ) {
                    pulseStep = buffer[j+offsetStart+fallDistance-1] - buffer[j+offsetStart];
                    pulseFall = j+offsetStart+fallDistance-1;
                }
            }
        }
        return pulseFall;
    }

    /**
     * Keeps the end index of the largest drop across peakDistance samples that ends below -500 and
     * is followed by four negative samples, or offsetEnd if none.
     */
    private static int findNegativePeak(short[] buffer, int offsetStart, int offsetEnd, int peakDistance) {
        int pulseStep = 0;
        int pulsePeak = offsetEnd;
        for(int j = 0; j+offsetStart+peakDistance-1 < offsetEnd-4; j++) {
            // 寻找下降幅度最大、终点小于-500且其后4个采样为负的位置
            if(buffer[j+offsetStart] - buffer[j+offsetStart+peakDistance-1]  > pulseStep ) {
                if( (buffer[j+offsetStart+peakDistance-1]  < -500 )
                        && (buffer[j+offsetStart+peakDistance] < 0)
                        && (buffer[j+offsetStart+peakDistance+1] < 0)
                        && (buffer[j+offsetStart+peakDistance+2] < 0)
                        && (buffer[j+offsetStart+peakDistance+3] < 0) ) {
                    pulseStep = buffer[j+offsetStart] - buffer[j+offsetStart+peakDistance-1];
                    pulsePeak = j+offsetStart+peakDistance-1;
                }
            }
        }
        return pulsePeak;
    }

    /**
     * Keeps the end index of the largest drop across fallDistance samples that starts above 500
     * and ends below zero, or offsetEnd if none.
     */
    private static int findPositiveFall(short[] buffer, int offsetStart, int offsetEnd, int fallDistance) {
        int pulseStep = 0;
        int pulseFall = offsetEnd;
        for(int j = 0; j+offsetStart+fallDistance-1 < offsetEnd-4; j++) {
            // 寻找下降幅度最大、起点大于500且终点为负的位置
            if(buffer[j+offsetStart] - buffer[j+offsetStart+fallDistance-1]  > pulseStep ) {
                if( (buffer[j+offsetStart+fallDistance-1] < 0 )
                        && (buffer[j+offsetStart] > 500) ) {
                    pulseStep = buffer[j+offsetStart] - buffer[j+offsetStart+fallDistance-1];
                    pulseFall = j+offsetStart+fallDistance-1;
                }
            }
        }
        return pulseFall;
    }

    /**
     * Returns the first index of the first run of five consecutive negative samples, or endIndex;
     * if samples 10 to 14 are negative, the count reaches 5 at 14 and 10 is returned.
     */
    private static int skipNegativeRun(short[] buffer, int startIndex, int endIndex) {
        int negativeCount = 0;
        for(int j = startIndex; j < endIndex; j++) {
            if(buffer[j] < 0) {
                negativeCount++;
                if(negativeCount > 4) {
                    return j - 4;
                }
            } else {
                negativeCount = 0;
            }
        }
        return endIndex;
    }

    /**
     * Same as skipNegativeRun for positive samples.
     */
    private static int skipPositiveRun(short[] buffer, int startIndex, int endIndex) {
        int positiveCount = 0;
        for(int j = startIndex; j < endIndex; j++) {
            if(buffer[j] > 0) {
                positiveCount++;
                if(positiveCount > 4) {
                    return j - 4;
                }
            } else {
                positiveCount = 0;
            }
        }
        return endIndex;
    }

    /**
     * Finds the first run of one sign and then the first run of the opposite sign after it. A gap
     * over 176 samples is returned as the pulse length; otherwise the best edge before that run is
     * located, and if none qualifies the full gap is returned.
     */
    private static int measurePulseLength(short[] buffer, int startIndex, int endIndex,
                                          boolean lowPulse, int fallDistance) {
        if(lowPulse) {
            // 先找到负半波，再找到其后的正半波
            int positiveIndex = skipPositiveRun(
                    buffer, skipNegativeRun(buffer, startIndex, endIndex), endIndex);

            if (positiveIndex - startIndex > 176 ) {
                return positiveIndex - startIndex;
            }
            return findNegativePeak(
                    buffer, startIndex, positiveIndex, fallDistance) - startIndex;

        } else {
            // 先找到正半波，再找到其后的负半波
            int negativeIndex = skipNegativeRun(
                    buffer, skipPositiveRun(buffer, startIndex, endIndex), endIndex);
            if (negativeIndex - startIndex > 176) {
                return negativeIndex - startIndex;
            }
            return findPositiveRise(
                    buffer, startIndex, negativeIndex, fallDistance) - startIndex;
        }
    }

    /**
     * Same run search as measurePulseLength, but the edge inside the gap is located with
     * findPositiveFall or findNegativeFall.
     */
    private static int measureAltPulseLength(short[] buffer, int startIndex, int endIndex,
                                             boolean lowPulse, int fallDistance) {
        if(lowPulse) {
            // 先找到负半波，再找到其后的正半波
            int positiveIndex = skipPositiveRun(
                    buffer,
                    skipNegativeRun(buffer, startIndex, endIndex),
                    endIndex);

            if (positiveIndex - startIndex > 44 * 4 ) {
                return positiveIndex - startIndex;
            }
            return findPositiveFall(buffer, startIndex, positiveIndex, fallDistance) - startIndex;
        } else {
            // 先找到正半波，再找到其后的负半波
            int negativeIndex = skipNegativeRun(
                    buffer, skipPositiveRun(buffer, startIndex, endIndex), endIndex);
            if (negativeIndex - startIndex > 44 * 4) {
                return negativeIndex - startIndex;
            }
            return findNegativeFall(buffer, startIndex, negativeIndex, fallDistance) - startIndex;
        }
    }

    /**
     * Largest absolute sample in the range, with a floor of 500.
     */
    private static int peakAmplitude(short[] buffer, int startIndex, int endIndex) {
        int signalPeak = 500;
        for(int i = startIndex; i < endIndex; i++) {
            int amplitude = (buffer[i] > 0) ? buffer[i] : -buffer[i];
            if(amplitude > signalPeak) {
                signalPeak = amplitude;
            }
        }
        return signalPeak;
    }

    /**
     * Mean absolute sample using integer division, with a floor of 500.
     */
    private static int averageAmplitude(short[] buffer, int startIndex, int endIndex) {
        int amplitudeSum = 0;   // 信号平均幅度
        for(int i = startIndex; i < endIndex; i++) {
            amplitudeSum += (buffer[i] > 0) ? buffer[i] : -buffer[i];
        }

        int signalAverage = amplitudeSum / (endIndex - startIndex);
        return (500 > signalAverage) ? 500 : signalAverage;
    }

    /**
     * Distance from startIndex to the first sample below -threshold (threshEdge true) or above
     * threshold, or the full span if none; with threshold 600 and samples 100, -200, -700 the
     * falling case gives 2.
     */
    private static int measureToThreshold(short[] buffer, int startIndex, int endIndex,
                                          int threshold, boolean threshEdge) {
        if( threshEdge ) {  // 下降沿
            int negativeThreshold = -threshold;
            for(int j = startIndex; j < endIndex; j++) {
                if(buffer[j] < negativeThreshold) {
                    return j - startIndex;  // 目标STEP
                }
            }
        } else {            // 上升沿
            for(int j = startIndex; j < endIndex; j++) {
                if(buffer[j] > threshold) {
                    return j - startIndex;
                }
            }
        }
        return endIndex - startIndex;
    }

    /**
     * Measures pulses against two-thirds of the mean absolute amplitude of the next 176 samples,
     * counting 8 to 15 as short. A pulse of 16 to 26 after more than ten shorts returns its start
     * index, and any other 16 to 26 pulse resets the count; 0 means no sync.
     */
    public static int findSyncStart(short[] sampleBuffer, int startIndex, int endIndex) {
        int syncCount = 0;
        int pulseIndex = 0;
        int pulseLength = 0;
        int avgAmplitude = 0;
        boolean useEdge = true;
        for( pulseIndex = startIndex; pulseIndex < endIndex - 44 * 4; pulseIndex += pulseLength ) {
            avgAmplitude = averageAmplitude(sampleBuffer, pulseIndex, pulseIndex + 44 * 4);
            avgAmplitude = avgAmplitude * 2 / 3;
            pulseLength = measureToThreshold(sampleBuffer, pulseIndex, pulseIndex + 44 * 4,
                    avgAmplitude, useEdge);
            useEdge = !useEdge;
            if( pulseLength < 8 ) {
                syncCount = 0;
            } else if( pulseLength < 16 ) {
                syncCount += 1;  // 累计发现的连续短脉冲个数
            } else if ( pulseLength > 26 ) {
                // 忽略太长的脉冲
                syncCount = 0;
            } else {
                // 同步头需要超过10个短脉冲
                if( syncCount > 10 ) {
                    return pulseIndex;
                }
                syncCount = 0;
            }
        }
        return 0;
    }

    /**
     * Subtracts, in place, the midpoint of the range's maximum and minimum, both taken with 0 as a
     * starting value; with max 1200 and min -400, 400 is subtracted from every sample.
     */
    public static void removeDcOffset(short[] nSamplePcm16 , int nStart , int nEnd)
    {
        int i,j;
        short nSampleMaxVal = 0;
        short nSampleMinVal = 0;
        for(i = nStart ; i < nEnd ; i++) {
            if(nSamplePcm16[i]>nSampleMaxVal)
                nSampleMaxVal = nSamplePcm16[i];
            else if(nSamplePcm16[i]<nSampleMinVal)
                nSampleMinVal = nSamplePcm16[i];
        }
        int nAvg = (nSampleMaxVal+nSampleMinVal)/2;
        for(j = nStart ; j < nEnd ; j++) {
            nSamplePcm16[j] -= nAvg;
        }
    }

    /**
     * Same sync test as findSyncStart, but each step measures a DC-removed copy of the next 176
     * samples.
     */
    public static int findSyncStartCopied(short[] sampleBuffer, int startIndex, int endIndex) {
        int syncCount = 0;
        int pulseIndex = 0;
        int pulseLength = 0;
        int avgAmplitude;
        boolean useEdge = true;

        short[] halfPulse = new short[44*4];

        for( pulseIndex = startIndex; pulseIndex < endIndex - 44 * 4; pulseIndex += pulseLength ) {
            System.arraycopy(sampleBuffer , pulseIndex , halfPulse , 0 , halfPulse.length);
            removeDcOffset(halfPulse, 0, halfPulse.length);

            avgAmplitude = averageAmplitude(halfPulse, 0, halfPulse.length);
            avgAmplitude = avgAmplitude * 2 / 3;

            pulseLength = measureToThreshold(halfPulse, 0, halfPulse.length,
                    avgAmplitude, useEdge);
            useEdge = !useEdge;
            if( pulseLength < 8 ) {
                syncCount = 0;
            } else if( pulseLength < 16 ) {
                syncCount += 1;                 // 累计发现的连续短脉冲个数
            }
            else if ( pulseLength > 26 ) {
                // 忽略太长的脉冲
                syncCount = 0;
            }
            else {
                // 同步头需要超过10个短脉冲
                if( syncCount > 10 ) {
                    return pulseIndex;
                }
                syncCount = 0;
            }
        }
        return 0;
    }

    /**
     * Tries raw thresholds first and the DC-removed search only when that finds nothing; 0 means
     * neither found a sync.
     */
    public static int findSyncAny(short[] sampleBuffer, int startIndex, int endIndex) {
        int syncIndex = findSyncStart(sampleBuffer, startIndex, endIndex);
        if(syncIndex > 0 ) {
            return syncIndex;
        }

        return findSyncStartCopied(sampleBuffer, startIndex, endIndex);
    }

    /**
     * edge is flipped before each measurement, so the first pulse is measured as a high half-wave.
     * Returns the start of the first pulse longer than 49 samples, or -1.
     */
    public static int findEndPulse(short[] sampleBuffer, int startIndex, int endIndex) {
        int pulseIndex = 0;
        int pulseLength = 0;
        boolean edge = true;
        for(pulseIndex = startIndex; pulseIndex < endIndex - 44 * 4;) {
            edge = !edge;
            pulseLength = measurePulseLength(sampleBuffer, pulseIndex, endIndex-44*4, edge, 3);
            if(pulseLength > 49) {
                log("EndPulse ++++:"+pulseLength);
                return pulseIndex;
            }
            pulseIndex = pulseIndex + pulseLength;
        }
        return -1;
    }

    public static boolean hasEndPulse(short[] sampleBuffer, int startIndex, int endIndex) {
        if( findEndPulse(sampleBuffer, startIndex, endIndex) >= 0) {
            return true;
        }
        return false;
    }
}
