/*
 * Receives each dispatched element in order, plus a disconnect notice.
 */
package unnamed;

public interface PacketListener {

    void onPacket(XmlElement element);
    
    void onDisconnect();
}
