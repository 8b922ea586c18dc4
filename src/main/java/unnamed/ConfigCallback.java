package unnamed;

/**
 * 配置加载回调
 */
final class ConfigCallback implements EventListener {
    ConfigCallback(ProtocolSession session) {
    }

    /**
     * The cast throws if the result is not a DataBlock. The stored block is the shared config that
     * the uploader reads; the URL texts it carries go to AppConfig.
     */
    public final void onPacket(PacketFrame result) {
        DataBlock cfg = (DataBlock)result;
        ProtocolSession.config = cfg;
        for (int i = 0; cfg.textIds != null && i < cfg.textIds.length; i++) {
            AppConfig.setText(cfg.textIds[i], cfg.texts[i]);
        }
        for (int i = 0; cfg.entrySlots != null && i < cfg.entrySlots.length; i++) {
            AppConfig.clearSlot(cfg.entrySlots[i]);
        }
        for (int i = 0; cfg.entrySlots != null && i < cfg.entrySlots.length; i++) {
            AppConfig.addEntry(cfg.entrySlots[i], cfg.entryTitles[i], cfg.entryUrls[i], cfg.entryValues[i], null, null);
        }
    }
}
