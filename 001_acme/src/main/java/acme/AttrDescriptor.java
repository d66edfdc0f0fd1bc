/*
 * A CDescriptor that carries a raw HashMap of attributes, stored by reference so later changes
 * show through, and prints as "(Attr:{...})".
 */
package acme;

import com.zenrano.xcommon.type.descriptor.CDescriptor;

import java.util.HashMap;

public class AttrDescriptor extends CDescriptor {

    public HashMap attributes;

    public AttrDescriptor(HashMap attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return "(Attr:" + attributes + ")";
    }
}
