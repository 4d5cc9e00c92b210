/*
 * Immutable holder of an id, a type code and a position within that type, each set once in the
 * constructor.
 */
package net.cynelin.pagetoflip.bookmark;

public class Type {

    public final long id;
    public final int type;
    public final int posInType;

    public Type(
            final long id,
            final int type,
            final int posInType
    ) {
        this.id = id;
        this.type = type;
        this.posInType = posInType;
    }
}
