package com.dalnevo.faceblur.stickersimages;

/**
 * One sticker in the grid: its file name and the asset folder that holds it.
 */
public class stickersSubroot {

    private String name;
    private String path;

    public stickersSubroot(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
