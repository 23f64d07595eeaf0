/*
 * Static conversions between numbers, text in bases 2, 8 and 16, byte arrays and single bits, plus
 * little-endian 24- and 32-bit reads and writes on Netty ByteBufs. The methods keep no state and
 * are independent, except byteArrayToDec, which formats through byteArrayToHex and parses through
 * hexToDecInt. The ByteBuf readers advance the buffer's reader index by three or four bytes, and
 * writeSigned3Bytes advances the writer index by three.
 */
package com.example.usbconfig.util;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;

public class HexUtils {

    /**
     * binToDec, octToDec, hexToDecInt and hexToDecLong accept a sign, so "-1f" in hex gives -31;
     * text outside the target type's range throws NumberFormatException.
     */
    public static int binToDec(String binStr)
    {
        return Integer.parseInt(binStr, 2);
    }

    public static int octToDec(String octStr)
    {
        return Integer.parseInt(octStr, 8);
    }

    public static int hexToDecInt(String hexStr)
    {
        return Integer.parseInt(hexStr, 16);
    }

    public static long hexToDecLong(String hexStr)
    {
        return Long.parseLong(hexStr, 16);
    }

    /**
     * decToBin prints the two's-complement bits of a negative value, so -5 gives 32 digits ending
     * in 1011, while decToBin1 prints a sign, so -5 gives "-101"; the octal and hex pairs below
     * split the same way.
     */
    public static String decToBin(int dec)
    {
        return Integer.toBinaryString(dec);
    }

    public static String decToBin1(int dec)
    {
        return Integer.toString(dec,2);
    }

    public static String decToOct(int dec)
    {
        return Integer.toOctalString(dec);
    }

    public static String decToOct1(int dec)
    {
        return Integer.toString(dec,8);
    }

    /**
     * Pads to at least two digits, so 10 gives "0a"; a negative value prints all eight digits, so
     * -1 gives "ffffffff".
     */
    public static String decToHexWithZero(int dec)
    {
        return String.format("%02x", dec);
    }

    public static String decToHex(int dec)
    {
        return Integer.toHexString(dec);
    }

    public static String decToHex1(int dec)
    {
        return Integer.toString(dec,16);
    }

    /**
     * Parses the text as an int and keeps the low eight bits, so "ff" gives 255 and then -1;
     * hexToShort does the same with sixteen bits.
     */
    public static byte hexToByte(String hex)
    {
        return (byte)Integer.valueOf(hex,16).intValue();
    }

    public static short hexToShort(String hex)
    {
        return (short) Integer.valueOf(hex,16).intValue();
    }

    /**
     * Joins the two bytes big-endian and sign-extends through short: 0xFF, 0xFE gives 0xFFFE,
     * which is -2.
     */
    public static int byteToShort(byte b1, byte b2)
    {
        return (short)((((b1 & 0xff) << 8) | (b2 & 0xff)));
    }

    /**
     * Reads the low byte first: the bytes 01 02 03 give 0x030201.
     */
    public static int readUnsigned3Bytes(ByteBuf buffer) {
        int low = buffer.readUnsignedByte();
        int mid = buffer.readUnsignedByte();
        int high = buffer.readUnsignedByte();
        return (high << 16) | (mid << 8) | low;
    }

    /**
     * Uses long so that four 0xFF bytes give 4294967295 instead of a negative int.
     */
    public static long readUnsigned4Bytes(ByteBuf buffer) {
        long b0 = buffer.readUnsignedByte();
        long b1 = buffer.readUnsignedByte();
        long b2 = buffer.readUnsignedByte();
        long b3 = buffer.readUnsignedByte();
        return (b3 << 24)
                | (b2 << 16)
                | (b1 << 8)
                |  b0;
    }

    public static int readSigned3Bytes(ByteBuf buffer) {
        int low = buffer.readUnsignedByte();
        int mid = buffer.readUnsignedByte();
        int high = buffer.readUnsignedByte();

        int value = (high << 16) | (mid << 8) | low;

        // Bit 23 is the 24-bit sign bit: FF FF FF gives 0xFFFFFF, and filling the top byte turns
        // it into -1.
        if ((value & 0x800000) != 0) { // 如果最高有效位为1
            value |= 0xFF000000;       // 填充高8位为1
        }

        return value;
    }

    /**
     * Rounds, then clamps to the signed 24-bit range: 8388607.6 rounds to 8388608 and is clamped
     * to 8388607.
     */
    public static int getSigned3BytesValue(double value) {
        // 1. 四舍五入（double 强转 int 会向零截断，需要手动 round）
        // 这一步简单粗暴地处理了小数，防止丢失精度
        int val = (int) Math.round(value);

        // 2. 越界保护 (手动写出范围，代码更清爽)
        if (val < -8388608) {
            val = -8388608;
        } else if (val > 8388607) {
            val = 8388607;
        }
        return val;
    }

    /**
     * Inverse of readSigned3Bytes: -1 writes FF FF FF and 0x123456 writes 56 34 12, and bits above
     * bit 23 are dropped.
     */
    public static void writeSigned3Bytes(ByteBuf buf, int val) {
        // 写入 3 个字节 (小端序 Little Endian)
        // 低字节
        buf.writeByte(val & 0xFF);
        // 中字节
        buf.writeByte((val >> 8) & 0xFF);
        // 高字节
        buf.writeByte((val >> 16) & 0xFF);
    }

    /**
     * Adds no padding, so 0x0A gives "a"; byteToHex1 gives the same digits because %x formats a
     * Byte as its unsigned value.
     */
    public static String byteToHex(byte byteValue)
    {
        return Integer.toHexString(byteValue&0xff);
    }

    public static String byteToHex1(byte byteValue)
    {
        return String.format("%x",byteValue);
    }

    /**
     * Always gives two lowercase digits by masking each nibble, so -1 gives "ff".
     */
    public static String byteToHexWithZero(byte byteValue)
    {
        char[] hex = new char[2];
        hex[0] = Character.forDigit((byteValue >> 4) & 0x0F, 16);
        hex[1] = Character.forDigit(byteValue & 0x0F, 16);
        return new String(hex);

    }

    public static String byteToHexWithZero2(byte byteValue)
    {
        return String.format("%02x",byteValue);
    }

    /**
     * Gives two lowercase digits per byte, and an empty array gives ""; bytesToHex below produces
     * the same digits in uppercase.
     */
    public static String byteArrayToHex(byte[] byteArrayValue)
    {
        StringBuilder builder = new StringBuilder();

        for (byte bt : byteArrayValue){
            builder.append(String.format("%02x", bt));
        }

        return builder.toString();
    }

    public static String byteArrayToHex2(byte[] byteArrayValue)
    {
        StringBuffer buf = new StringBuffer();

        for (int i=0;i<byteArrayValue.length;i++)
        {
            String str = Integer.toHexString(byteArrayValue[i]&0xff);

            if (str.length()==1)
            {
                buf.append('0');
            }

            buf.append(str);
        }

        return buf.toString();
    }

    /**
     * {0x01, 0x02} becomes "0102" and then 258; the result fits in an int only for one to four
     * bytes with the first byte below 0x80, and other input makes parseInt throw
     * NumberFormatException.
     */
    public static int byteArrayToDec(byte[] byteArrayValue)
    {
        return hexToDecInt(byteArrayToHex(byteArrayValue));
    }

    /**
     * Writes big-endian, keeping the low byteLength bytes: 258 with length 2 gives {0x01, 0x02}.
     */
    public static byte[] decToByteArray(int num,int byteLength)
    {
        byte[] byteArrayValue = new byte[byteLength];

        for(int i=0;i<byteLength;i++){
            int offset=(byteLength-1-i)*8;
            byteArrayValue[i]=(byte)(num>>offset);
        }

        return byteArrayValue;
    }

    /**
     * ByteBuffer is big-endian by default, so 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int num)
    {
        return ByteBuffer.allocate(Integer.BYTES).putInt(num).array();
    }

    /**
     * Reads pairs of characters, so with an odd length the last character is ignored: "abc" gives
     * {0xab}.
     */
    public static byte[] hexToByteArray(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++)
            result[i] = (byte) ((Character.digit(hexString.charAt(2 * i), 16) << 4) +
                    Character.digit(hexString.charAt(2 * i + 1), 16));

        return result;
    }

    public static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }

    /**
     * Casts each byte to a char, so bytes 0x00 to 0x7F come out as the matching ASCII characters.
     */
    public static String byteArrayToAsciiString(byte[] byteValue)
    {
        StringBuilder value = new StringBuilder();

        for (byte b : byteValue) {
            value.append((char)b);
        }

        return value.toString();
    }

    public static int byteToBit7(byte data)
    {
        return  (data >> 7) & 1;
    }

    public static int byteToBit6(byte data)
    {
        return  (data >> 6) & 1;
    }

    public static int byteToBit5(byte data)
    {
        return  (data >> 5) & 1;
    }

    public static int byteToBit4(byte data)
    {
        return  (data >> 4) & 1;
    }

    public static int byteToBit3(byte data)
    {
        return  (data >> 3) & 1;
    }

    public static int byteToBit2(byte data)
    {
        return  (data >> 2) & 1;
    }

    public static int byteToBit1(byte data)
    {
        return  (data >> 1) & 1;
    }

    public static int byteToBit0(byte data)
    {
        return  data & 1;
    }

    /**
     * Keeps bits 0 to 6, so 0xFF gives 127.
     */
    public static int byteToBit0AndBit6(byte data)
    {
        return  data & 127;
    }

    /**
     * Returns the bit at position index: 0x8000 with index 15 gives 1.
     */
    public static int byteToBit0AndBit15(int data,int index)
    {
        return  (data >> index) & 1;
    }

    /**
     * Returns bits 4 to 7, so 0xAB gives 10; byteToLowBit gives 11 for the same input.
     */
    public static int byteToHighBit(int data)
    {
        return  (data >> 4) & 15 ;
    }

    public static int byteToLowBit(int data)
    {
        return  data & 15;
    }

    /**
     * Swaps the nibbles, so 0xAB gives 0xBA; the mask 240 removes the sign-extended bits before
     * the unsigned shift.
     */
    public static byte byteHighAndLowSwap(byte data)
    {
        return (byte)(((data & 15) << 4) | (data & 240) >>> 4);
    }

    /**
     * byteToInt maps -1 to 255, and intToByte keeps only the low byte, so 0x1FE gives 0xFE.
     */
    public static int byteToInt(byte value) {
        return value & 255;
    }

    public static int intToByte(int value) {
        return value & 255;
    }

    /**
     * Null or whitespace-only text gives an empty array; otherwise each pair goes through
     * parseInt, which throws on a pair that is not hex.
     */
    public static byte[] hexStringToByteArray(String hexString) {
        if (hexString == null || hexString.trim().equals("")) {
            return new byte[0];
        }

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++) {
            String subStr = hexString.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    /**
     * Packs the low bit of each argument into bits 0 to 4: (1,0,1,0,0) gives 0b00101, which is 5;
     * encodeSensorSwitch packs two bits the same way.
     */
    public static byte encodeFunctionSwitch(int bit0,int bit1,int bit2,int bit3,int bit4)
    {
        byte bt = 0;
        bt |= (byte)(bit0 & 1);
        bt |= (byte)(((bit1 & 1)) << 1);
        bt |= (byte)(((bit2 & 1)) << 2);
        bt |= (byte)(((bit3 & 1)) << 3);
        bt |= (byte)(((bit4 & 1)) << 4);
        return bt;
    }

    public static byte encodeSensorSwitch(int bit0,int bit1)
    {
        byte bt = 0;
        bt |= (byte)(bit0 & 1);
        bt |= (byte)(((bit1 & 1)) << 1);
        return bt;
    }
}
