/*
 * Plain mutable holder filled by the picker screens; ad slots leave every URL null and both sizes
 * zero.
 */
package app.gifs.core;

/**
 * One cell of the picker grids: viewType 1 is a GIF with its renditions, 0 an ad slot.
 */
public class GifItem {
    public int viewType;
    public String nanoUrl;
    public String tinyUrl;
    public String mediumUrl;
    public String gifUrl;
    public int width;
    public int height;
}
