package de.enough.polish.calendar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.ObjectList;
import unnamed.Persistable;

/**
 * <p><em>CalendarCategory</em> can be used to group different {@link CalendarEntry} objects into categories.</p>
 */
public class CalendarCategory implements Persistable {

    /** The name of this category */
    private String name = null;
    /** An externalId to identify the category in different contexts */
    private String externalId = null;
    /** A parent category */
    private transient CalendarCategory parent = null;
    /** Other categories that are children of this one */
    private ObjectList children = null;
    /** A description of this category */
    private String description = null;
    /** is the category visible? */
    private boolean visible;
    /** A name of the icon the category is to be displayed with */
    private String icon;


    /** Create a new category */
    public CalendarCategory() {
        this( null, null, null, null, null);
    }

    /**
     * Create a new category. The given arguments are not applied.
     *
     * @param name a unique name of the category
     * @param externalId an externalId to identify the category in different contexts
     * @param parent a <em>CalendarCategory</em> to be the parent to the category
     * @param children the children of the category
     * @param description additional information
     */
    private CalendarCategory( String name, String externalId,
            CalendarCategory parent, ObjectList children, String description) {

    }

    /**
     * Retrieve the parent
     * @return a  <em>CalendarCategory</em> object that is the parent of this category
     */
    public final CalendarCategory getParent() {
        return this.parent;
    }

    /**
     * Retrieve the children
     *
     * @return an array of  <em>CalendarCategory</em> objects that are this category's children
     */
    public final Object[] getChildren() {
        // Never returns null; a category without children yields an empty array.
        if ( this.children != null ) {
            return this.children.getBuffer();
        }

        return new Object[0];
    }

    /*
     * (non-Javadoc)
     * @see unnamed.Persistable#read(java.io.DataInputStream)
     */
    public final void read(DataInputStream in) throws IOException {
        // Every version up to 102 is accepted. Values below 100 are read with the version 100
        // layout.
        int version = in.readInt();
        if ( version <= 102 ) {
            // ok, able to read this
            if ( in.readBoolean() ) {
                this.name = in.readUTF();
            }
            if ( in.readBoolean() ) {
                this.externalId = in.readUTF();
            }
            if ( in.readBoolean() ) {
                this.description = in.readUTF();
            }
            // The version test comes first, so streams before 102 have no icon flag consumed.
            if ( version > 101 && in.readBoolean() ) {
                this.icon = in.readUTF();
            }
            // Version 100 streams carry no visible flag, so those categories default to visible.
            if ( version > 100 ) {
                this.visible = in.readBoolean();
            } else {
                this.visible = true;
            }
            if ( in.readBoolean() ) {
                // Children are nested recursively in the stream. parent is transient and never
                // written, so it is restored here from the nesting. A category read on its own has
                // no parent.
                int childNo = in.readInt();
                this.children = new ObjectList( childNo );
                for (int i = 0; i < childNo; i++) {
                    CalendarCategory child = new CalendarCategory();
                    child.read( in );
                    child.parent = this;
                    this.children.add( child );
                }
            }
        } else {
            throw new IOException( "unknown version " + version );
        }
    }

    /*
     * (non-Javadoc)
     * @see unnamed.Persistable#write(java.io.DataOutputStream)
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt( 102 );
        out.writeBoolean( this.name != null );
        if ( this.name != null ) {
            out.writeUTF( this.name );
        }
        out.writeBoolean( this.externalId != null );
        if ( this.externalId != null ) {
            out.writeUTF( this.externalId );
        }
        out.writeBoolean( this.description != null );
        if ( this.description != null ) {
            out.writeUTF( this.description );
        }
        out.writeBoolean( this.icon != null );
        if ( this.icon != null ) {
            out.writeUTF( this.icon );
        }
        out.writeBoolean( this.visible );
        out.writeBoolean( this.children != null );
        if ( this.children != null ) {
            // The count comes from size(), but the loop walks the backing array and stops at its
            // first null slot. read() expects exactly as many children as the count says.
            out.writeInt( this.children.size() );
            Object[] child = this.children.getBuffer();
            for (int i = 0; i < child.length; i++) {
                CalendarCategory category = (CalendarCategory) child[i];
                if ( category == null ) {
                    break;
                }
                category.write( out );
            }
        }
    }

    /**
     * Retrieves a key which depends on this category's name and
     * the category's parent
     *
     * @return a key depending on the category's name
     */
    public final long computeKey() {
        // name takes precedence over externalId. With neither, the identity hash ties the key to
        // this object.
        long key = 0;
        if ( this.name != null ) {
            key = this.name.hashCode();
        } else if ( this.externalId != null ) {
            key = this.externalId.hashCode();
        } else {
            key = System.identityHashCode( this );
        }
        // Keys are folded up the parent chain, so the same name under different parents usually
        // gives different keys. Each part is a sign-extended int, so the XOR stays in int range
        // and hashCode's cast loses nothing.
        if ( this.parent != null ) {
            key ^= this.parent.computeKey();
        }
        return key;
    }

    /**
     * Alternative means to compute a key for this category.
     *
     * @return a key depending on the category's external id or name
     */
    public final long computeAltKey() {
        // Prefers externalId and yields 0 when neither is set. The parent part still uses
        // computeKey, not computeAltKey.
        long key = 0;
        if ( this.externalId != null ) {
            key = this.externalId.hashCode();
        } else if ( this.name != null ) {
            key = this.name.hashCode();
        }
        if ( this.parent != null ) {
            key ^= this.parent.computeKey();
        }
        return key;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Equality rests on computeKey alone, so description, icon, visibility and children are
        // ignored. Two categories with the same name and equal parent keys are equal.
        if ( obj instanceof CalendarCategory ) {
            CalendarCategory cat = (CalendarCategory) obj;
            if ( cat.computeKey() == computeKey() ) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return ( int ) computeKey();
    }


}
