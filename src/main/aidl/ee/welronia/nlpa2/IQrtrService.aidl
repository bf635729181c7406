package ee.welronia.nlpa2;

// QrtrUserService as the privileged helper process hands it to the app.
interface IQrtrService {
    void destroy();
    void prepare(String libraryDir, String apkPath, String abi);
    int openBus();
    int busNode(int fd);
    void send(int fd, int node, int port, in byte[] data);
    byte[] receive(int fd, int timeoutMs);
    void closeBus(int fd);
    void halInvalidateSessions(int slot);
    void halUseBorrowed(int slot);
    void halOpenOwned(int slot);
    void halCloseOwned(int slot);
    byte[] halAtr(int slot);
    void halEndDownload(int slot);
    byte[] halRead(int slot, in byte[] apdu);
    void halBeginDownload(int slot);
    void halStageDownload(int slot, in byte[] chunk, boolean first);
    byte[] halDownload(int slot, in byte[] payload, in int[] segmentLengths);
    byte[] halSwitchProfile(int slot, in byte[] iccid, in byte[] expectedEid, boolean enable);
    byte[] halRenameProfile(int slot, in byte[] iccid, in byte[] expectedEid, in byte[] nickname);
    byte[] halDeleteProfile(int slot, in byte[] iccid, in byte[] expectedEid);
    byte[] halRemoveNotification(int slot, int sequence, in byte[] expectedEid, in byte[] expectedResponse);
}
