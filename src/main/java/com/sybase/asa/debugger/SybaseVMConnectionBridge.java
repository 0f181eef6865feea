package com.sybase.asa.debugger;

// A bridge between the Sybase connection and the virtual machine
// IDebugConnection interface.
class SybaseVMConnectionBridge implements IDebugConnection {
    private API _api;

    SybaseVMConnectionBridge(IProcDebug api) {
        // The argument must be an API instance, or this cast throws ClassCastException.
        _api = (API) api;
    }

    // Always succeeds
    @Override
    public boolean Init() {
        return true;
    }

    @Override
    public void Fini() {
    }

    public void close() {
    }

    // Connect, Disconnect and Abort are ignored
    @Override
    public void Connect(Object obj) {
    }

    @Override
    public void Disconnect() {
    }

    @Override
    public void Abort() {
    }

    // Forward a Java debug command through the API
    @Override
    public byte[] Command(byte[] bytes, int length) throws DebugException {
        return _api.JavaCommand(bytes, length);
    }

    // Return an empty list of VMs
    @Override
    public int[] GetExistingVMs() {
        return new int[0];
    }

    @Override
    public void FreeExistingVMs() {
    }

    /**
     * Returns 0 at once instead of waiting.
     */
    @Override
    public int WaitForDebuggableVM() {
        return 0;
    }

    // No VM names are available
    @Override
    public String GetVMName(int vmId) {
        return null;
    }

    @Override
    public void ReleaseVM(int vmId) {
    }

    // Always reports the VM as attached
    @Override
    public boolean attachToVM(int vmId) {
        return true;
    }

    @Override
    public void detachFromVM(int vmId) {
    }
}
