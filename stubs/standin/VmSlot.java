// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): a place that holds
// one value of the stand-in VM (a local, a field, an array element); its address is what the debugger sees.
package standin;

final class VmSlot {
    final VmClass type;
    volatile Object value;

    VmSlot(VmClass type, Object value) {
        this.type = type;
        this.value = value;
    }
}
