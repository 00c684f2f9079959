package com.huawei.agconnect.https;

import java.io.File;

/**
 * A request that carries a file; Backend.postFile sends it as the "file" part.
 */
public abstract class FileRequest extends Request {
    private File file;

    /**
     * Package-private, so only classes in this package can read the file.
     */
    File getFile() {
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
