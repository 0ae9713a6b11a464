/*
 * A single hook; WebBrowser implements it by cutting its history to one page.
 */
package unnamed;

public interface Persistable2 {
  void trimHistory();
}
