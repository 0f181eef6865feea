/*
 * Declares the link DebugAPI uses to reach a Java VM. It covers setup and teardown, raw byte
 * commands, and finding, naming, attaching to and releasing VMs by int id.
 */
package com.sybase.asa.debugger;

/**
 * The connection DebugAPI talks to a Java VM through.
 */
public interface IDebugConnection
{
    boolean Init();
    void Fini();
    void Connect(Object obj);
    void Disconnect();
    void Abort();
    byte[] Command(byte[] bytes, int num) throws DebugException;
    int[] GetExistingVMs();
    void FreeExistingVMs();
    int WaitForDebuggableVM();
    String GetVMName(int vmId);
    void ReleaseVM(int vmId);
    boolean attachToVM(int vmId);
    void detachFromVM(int vmId);
}
