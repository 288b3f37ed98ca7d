/**
 * Listener taking two string arrays of device MACs and names, registered through
 * configShowDiscoveredDevicesCallback.
 */
public interface ShowDiscoveredDevicesCallback
{
  public abstract void run(final String[] deviceMacs, final String[] deviceNames);
}
