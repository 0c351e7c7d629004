/*
 * Callback unit that the manager's worker threads run through doWork.
 */
package tv.xxiii.util;

public interface Work {
  void doWork();
}
