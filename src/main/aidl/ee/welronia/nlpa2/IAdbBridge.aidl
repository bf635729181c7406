package ee.welronia.nlpa2;

// The shell helper's binder, registered with the app through AdbBridgeProvider.
// Every call but shutdown answers with a JSON string carrying an "ok" flag.
interface IAdbBridge {
    String ping();
    String listSlots();
    String openLogicalChannel(String slotId, in List<String> aids);
    String transmitLogical(String connectionId, String apduHex);
    String transmitBasic(String slotId, String apduHex);
    String closeLogicalChannel(String connectionId);
    void shutdown();
}
