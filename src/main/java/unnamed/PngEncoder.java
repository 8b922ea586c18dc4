/*
 * Encodes an Image into an uncompressed 8-bit RGBA PNG. toPng reads the image row by row with
 * getRGB into a buffer where each row is one filter byte, left at 0, followed by four bytes per
 * pixel. writePng then emits the signature, IHDR, one IDAT holding a zlib stream of stored deflate
 * blocks plus Adler-32, and the fixed IEND bytes, writing 0 in place of the IHDR and IDAT CRCs.
 * toPng patches those CRCs with writeCrc afterwards; the static position, set by writePng, is read
 * by toPng right after writePng returns.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// PNG 编码器：将 RGBA 图像数据编码为未压缩的 PNG 格式（用于头像/图片上传）
public final class PngEncoder {
    // IDAT 块在输出中的起始位置
    private static int position;
    // PNG 文件头签名（8 字节）
    private static byte[] pngSignature = new byte[] {-119, 80, 78, 71, 13, 10, 26, 10};

    // tRNS 块（长度 1）
    private static byte[] chunkHeader = new byte[] {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    // IEND 块（12 字节：PNG 文件结束标记）
    private static byte[] trailerChunk = new byte[] {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

    // CRC 校验表（用于 PNG 块校验）
    private static int[] crcTable;
    // 将 Image 对象编码为 PNG 格式字节数组
    public static byte[] toPng(Image image) {
        // Returns null only when writing to the in-memory stream throws IOException; otherwise the
        // array is the whole file with the IHDR and IDAT CRCs filled in.
        try {
            // 获取图片宽度和高度
            int width = image.getWidth();
            int height = image.getHeight();
            // 创建 RGBA 像素数据缓冲区
            // 每个像素 4 字节（R, G, B, A），每行前面加 1 字节（滤波字节）
            byte[] pixelData = new byte[(width * 4 + 1) * height];
            // 逐行扫描提取像素
            int pixel = 0; int y = 0;
            // For a 40x40 image each row takes 40*4+1 = 161 bytes, so pixelData holds 6440 bytes;
            // the loop fills it through outBuffer, which refers to the same array.
            int scanY = height;
            int scanWidth = width;
            byte[] outBuffer = pixelData;
            Image img = image;
            int lineIndex = 0;
            // One row of ARGB ints is fetched per getRGB call, so only width ints are buffered at
            // a time.
            int[] pixels = new int[scanWidth];
            for (; y < scanY; y++) {
                img.getRGB(pixels, 0, scanWidth, 0, y, scanWidth, 1);
                for (pixel = 0; pixel < pixels.length; pixel++) {
                    int rgb = pixels[pixel];
                    // Alpha 通道（透明度）
                    int a = rgb >> 24;
                    // Red 通道
                    int r = rgb >> 16 & 0xFF;
                    // Green 通道
                    int g = rgb >> 8 & 0xFF;
                    // Blue 通道
                    int b = rgb & 0xFF;
                    // pixels.length equals scanWidth, so this holds only at a row's first pixel;
                    // the increment skips that row's filter byte. Traced for width 40: row 0
                    // writes bytes 1 to 160, and row 1 starts at 162.
                    if (pixel % scanWidth == 0) {
                        lineIndex++;
                    }
                    outBuffer[lineIndex] = (byte) r;
                    outBuffer[lineIndex + 1] = (byte) g;
                    outBuffer[lineIndex + 2] = (byte) b;
                    // rgb >> 24 is a signed shift, but the byte cast keeps only the low 8 bits, so
                    // the stored alpha byte is the pixel's alpha value.
                    outBuffer[lineIndex + 3] = (byte) a;
                    lineIndex += 4;
                }
            }
            // 构建 PNG 文件输出流
            System.gc();
            System.gc();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // 写入 PNG 文件
            writePng(dos, width, height, pixelData, null, false, 0);
            // 获取最终 PNG 字节数组
            byte[] pngData = baos.toByteArray();
            // 回填各块的 CRC32 校验和
            writeCrc(pngData, 8);
            // IDAT begins at 8 + 25 = 33: the signature, then IHDR's length, type, 13 data bytes
            // and CRC.
            writeCrc(pngData, 33);
            // writePng leaves position at that same offset, 33.
            writeCrc(pngData, position);
            System.gc();
            return pngData;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 计算并写入 CRC32 校验和（用于 PNG 块校验）
    private static void writeCrc(byte[] data, int offset) {
        // 读取数据长度（大端序）
        int length = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 |
                data[offset + 3] & 0xFF;
        // 参与校验的字节数：类型（4）+ 数据
        int end = length + 4;
        offset += 4; // 跳过长度字段，从类型开始计算
        // 计算 CRC32 校验和
        int crc = 0xFFFFFFFF;
        // The table is built once, on the first call, and kept in the static crcTable for later
        // calls.
        if (crcTable == null) {
            // 初始化 CRC 表（标准 CRC32 多项式）
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1)
                        c = 0xEDB88320 ^ (c >>> 1);
                    else
                        c = c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // 计算数据块的 CRC
        for (int i = offset; i < end + offset; i++) {
            // Masking with 0xFF drops the byte's sign extension, so bytes 128 to 255 still index 0
            // to 255.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        // 取反得到最终 CRC32
        crc = crc ^ 0xFFFFFFFF;
        // 将 CRC 写入块末尾 4 字节（大端序）
        int crcOffset = offset + 4 + length;
        // For the IHDR call at offset 8, length is 13, so bytes 12 to 28 (type plus data) are
        // hashed and the CRC lands at bytes 29 to 32.
        data[crcOffset] = (byte) (crc >> 24);
        data[crcOffset + 1] = (byte) (crc >> 16 & 0xFF);
        data[crcOffset + 2] = (byte) (crc >> 8 & 0xFF);
        data[crcOffset + 3] = (byte) crc;
    }

    // 写入 PNG 文件数据（IHDR 块 + IDAT 块 + IEND 块），CRC 先以 0 占位
    private static void writePng(DataOutputStream out, int width, int height, byte[] pixelData, byte[] palette,
                                 boolean hasPalette, int transparency)
            throws IOException {
        // 计算 Adler-32 校验和（用于 zlib 数据校验）
        int n = pixelData.length;
        // n counts the bytes still to sum, while i walks the array across all rounds.
        int i = 0;
        long checksum;
        if (pixelData == null) {
            checksum = 1L;
        } else {
            long s1 = 1L, s2 = 0L;
            while (n > 0) {
                // Each round sums at most 5552 bytes and then reduces both sums modulo 65521, so
                // they stay small between rounds.
                int m = n < 5552 ? n : 5552;
                n -= m;
                // This loop adds 16 bytes per pass; the do-while below handles the remaining 0 to
                // 15 bytes of the round.
                while (m >= 16) {
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    s1 = s1 + (pixelData[i++] & 0xFF);
                    s2 = s2 + s1;
                    m -= 16;
                }
                if (m != 0) {
                    do {
                        s1 = s1 + (pixelData[i++] & 0xFF);
                        s2 = s2 + s1;
                    } while (--m != 0);
                }
                s1 %= 65521L;
                s2 %= 65521L;
            }
            // Adler-32 校验和 = (s2 << 16) | s1
            checksum = s2 << 16 | s1;
        }
        // Both sums are below 65521 after the last reduction, so the combined value fits in 32
        // bits and the cast loses nothing.
        int adler = (int) checksum;
        // 存储块头：最后块标记 + 长度（小端）+ 长度取反
        byte[] blockHeader = {0, -6, 126, 5, -127};
        // 写入 PNG 文件头签名
        position = 0;
        // position is reset, then advanced in step with what is written, ending at the IDAT
        // offset; all five blockHeader bytes are replaced in the block loop before they are
        // written.
        out.write(pngSignature);
        position += pngSignature.length;
        // 写入 IHDR 块（图片头）
        out.writeInt(13); // 长度
        out.writeInt(1229472850); // 块类型 "IHDR"
        out.writeInt(width);
        out.writeInt(height);
        // 位深度：8 位（每个颜色通道 8 位）
        out.writeByte(8);
        // 颜色类型：6（RGBA 全彩色 + Alpha）
        out.writeByte(6);
        // 压缩方式：0
        out.writeByte(0);
        // 滤波方式：0
        out.writeByte(0);
        // 隔行模式：0（不隔行）
        out.writeByte(0);
        // CRC32 校验和（填充为 0）
        out.writeInt(0);
        // 25 = 4 length + 4 type + 13 data + 4 CRC bytes of IHDR.
        position += 25;
        // 写入 IDAT 块：zlib 头 + 若干不压缩的存储块 + Adler-32
        int totalLength = pixelData.length;
        int blockCount;
        // Ceiling division by 32506: 6440 bytes give 1 block, 65012 give exactly 2, and 65013 give
        // 3.
        if (totalLength % 32506 == 0) {
            blockCount = totalLength / 32506;
        } else {
            blockCount = totalLength / 32506 + 1;
        }
        // The IDAT length counts the 2-byte zlib header, the 4-byte Adler-32 and a 5-byte header
        // per stored block around the raw data, so 6440 bytes give 6440 + 6 + 5 = 6451.
        out.writeInt(totalLength + 6 + blockCount * 5);
        out.writeInt(1229209940); // 块类型 "IDAT"
        out.writeShort(30938); // zlib 头
        for (int block = 0; block < blockCount; block++) {
            int start = block * 32506;
            int size = totalLength - start;
            // Only the last block gets the final bit, whether it is full-size or shorter.
            if (size >= 32506) {
                size = 32506;
                blockHeader[0] = (byte) (block == blockCount - 1 ? 1 : 0);
            } else {
                blockHeader[0] = 1;
            }
            // LEN is written low byte first, and NLEN is its complement byte by byte; since 32506
            // >> 8 is 126, high always fits in one byte.
            int low = size & 0xFF;
            int high = size >>> 8;
            blockHeader[1] = (byte) low;
            blockHeader[2] = (byte) high;
            blockHeader[3] = (byte) (low ^ 0xFF);
            blockHeader[4] = (byte) (high ^ 0xFF);
            out.write(blockHeader);
            out.write(pixelData, start, size);
        }
        // Adler-32 follows the last block in big-endian order, closing the zlib stream.
        out.writeInt(adler);
        // IDAT 的 CRC32（填充为 0）
        out.writeInt(0);
        // 写入 IEND 块（图片结束标记）
        out.write(trailerChunk);
    }
}
