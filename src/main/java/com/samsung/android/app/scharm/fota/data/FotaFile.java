package com.samsung.android.app.scharm.fota.data;

import com.samsung.android.app.scharm.debug.SLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A firmware image read from a stream. The image is followed by a one-byte XOR checksum, which the
 * band checks at the end of the transfer, and setFileBlockSize() cuts image and checksum into
 * blocks of that size, each split into 20-byte chunks that fit one GATT write.
 */
public class FotaFile {

    private static final String TAG = "FotaFile";

    private final byte[] bytes;
    private final byte crc;

    private int fileBlockSize = 0;
    private int numberOfBlocks = 0;
    private byte[][][] blocks;

    private FotaFile(byte[] image) {
        this.crc = getCrc(image);
        this.bytes = new byte[image.length + 1];
        System.arraycopy(image, 0, this.bytes, 0, image.length);
        this.bytes[image.length] = this.crc;
        SLog.p(TAG, "FotaFile  image = " + image.length + " bytes  crc = " + (this.crc & 0xFF));
    }

    /**
     * Reads the whole stream as the image and closes it. Despite its name it takes a stream, from
     * the assets or from a selected file.
     */
    public static FotaFile getByFileName(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("no image stream");
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            if (out.size() == 0) {
                throw new IOException("empty image");
            }
            return new FotaFile(out.toByteArray());
        } finally {
            inputStream.close();
        }
    }

    private static byte getCrc(byte[] image) {
        byte crc = 0;
        for (byte b : image) {
            crc ^= b;
        }
        return crc;
    }

    /**
     * Cuts the image and its checksum into blocks of fileBlockSize bytes; the last block may be
     * shorter. Each block is split into chunks of at most 20 bytes.
     */
    public synchronized void setFileBlockSize(int fileBlockSize) {
        this.fileBlockSize = fileBlockSize;
        this.numberOfBlocks = (bytes.length + fileBlockSize - 1) / fileBlockSize;
        byte[][][] newBlocks = new byte[numberOfBlocks][][];

        int offset = 0;
        for (int i = 0; i < numberOfBlocks; i++) {
            int blockLength = Math.min(fileBlockSize, bytes.length - offset);
            int chunks = (blockLength + FotaStatics.DEFAULT_FILE_CHUNK_SIZE - 1) / FotaStatics.DEFAULT_FILE_CHUNK_SIZE;
            newBlocks[i] = new byte[chunks][];

            for (int j = 0; j < chunks; j++) {
                int chunkLength = Math.min(FotaStatics.DEFAULT_FILE_CHUNK_SIZE, blockLength - j * FotaStatics.DEFAULT_FILE_CHUNK_SIZE);
                newBlocks[i][j] = new byte[chunkLength];
                System.arraycopy(bytes, offset, newBlocks[i][j], 0, chunkLength);
                offset += chunkLength;
            }
        }

        blocks = newBlocks;
        SLog.p(TAG, "setFileBlockSize  blockSize = " + fileBlockSize + "  blocks = " + numberOfBlocks + "  bytes = " + bytes.length);
    }

    public synchronized int getNumberOfBlocks() {
        return numberOfBlocks;
    }

    /** The chunks of block index, in the order they are written. */
    public synchronized byte[][] getBlock(int index) {
        return blocks[index];
    }

    /** Bytes in block index; only the last block can be shorter than the block size. */
    public synchronized int getBlockSize(int index) {
        return Math.min(fileBlockSize, bytes.length - index * fileBlockSize);
    }

    /** Bytes sent in all, the image plus its checksum. */
    public int getNumberOfBytes() {
        return bytes.length;
    }
}
