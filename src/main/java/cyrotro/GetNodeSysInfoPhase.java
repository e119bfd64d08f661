/*
 * Names the two steps, in order, of LenovoFPCGetSysInfoHandler's collection sequence.
 */
package cyrotro;

enum GetNodeSysInfoPhase {
    GET_MAC_ADDRESS, GET_DEVICE_MODEL
}
