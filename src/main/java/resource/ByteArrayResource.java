package resource;

import util.ArrayUtils;

import load.Resource;

public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] data;
    public ByteArrayResource(byte[] data) {
        this.data = ArrayUtils.requireNonNull(data);
    }
    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return data;
    }

    @Override
    public int getSize() {
        return data.length;
    }

    @Override
    public void release() {

    }
}
