package de.ixmedor.util.jmx;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Registers MBeans with the platform MBean server.
 */
public final class JMX {

  private JMX() {
  }

  /**
   * Registers the object under the given object name, replacing a bean registered under it before.
   */
  public static void register(Object mbean, String name) {
    try {
      ObjectName on = new ObjectName(name);
      // If a bean already holds this name it is unregistered first, because registerMBean refuses
      // a name that is taken; the new bean replaces the old one.
      if (ManagementFactory.getPlatformMBeanServer().isRegistered(on)) {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(on);
      }
      ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, on);
    } catch (JMException e) {
      // Malformed names and registration failures come back unchecked and carry the name.
      throw new IllegalArgumentException("Failed to register MBean \"" + name + "\".", e);
    }
  }
}
