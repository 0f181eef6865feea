// STAND-IN for the Java VM inside the SQL Anywhere server (not the real product): what one line of a
// stand-in VM method does. Made by Vm.store, Vm.call, Vm.callCatching, Vm.throwNew.
package standin;

public interface VmAction {
    void run(VmThread thread, VmThread.Frame frame) throws VmThread.Throw;
}
