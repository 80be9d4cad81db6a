/**
 * Marks a class of layout tables.
 */
public interface Drawable {
}
