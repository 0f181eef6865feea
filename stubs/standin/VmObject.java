// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): an object or an
// array of the stand-in VM (strings are plain java.lang.String values).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

public class VmObject {
    final VmClass cls;
    final Map<VmClass.Field, VmSlot> fields = new LinkedHashMap<>();
    final VmSlot[] elements;     // an array's elements, else null

    VmObject(VmClass cls, VmSlot[] elements) {
        this.cls = cls;
        this.elements = elements;
    }

    @Override
    public String toString() { return cls.name + "@" + Integer.toHexString(System.identityHashCode(this)); }
}
