package com.dalnevo.faceblur.stickers;

/**
 * One sticker folder in the list.
 */
public class stickersRoot {

    private String name;

    public stickersRoot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
