package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Search and its results, a place's details and its actions; one program, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchJobsTest {

  static NavigationController nav;
  static SavedSearchBrowser list;
  /** The URLs the program handed to the phone (MIDlet.platformRequest). */
  static final Vector requests = new Vector();

  @BeforeClass
  public static void startProgram() throws Exception {
    ProgramHost.start();
    nav = ProgramHost.settings().navigationController;
    list = nav.savedSearchBrowser;
    final MicroEmulator host = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
        new Class[] {MicroEmulator.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("platformRequest")) {
              requests.addElement(args[0]);
            }
            return method.invoke(host, args);
          }
        }));
    until(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen instanceof WhatsNewScreen;
      }
    });
    ProgramHost.key(Platform.clearKey);
  }

  static boolean until(ProgramHost.Condition condition) throws Exception {
    return ProgramHost.waitFor(condition, 10000);
  }

  /** Types text in the search box's text input and confirms it, as its OK command does. */
  static void type(String text) throws Exception {
    ProgramHost.type((Controller) ProgramHost.field(nav.prefetchTask, "input"), text);
  }

  static CharUtil page() {
    return (CharUtil) list.menu;
  }

  /** The rows of the details tab shown. */
  static ListContainer tab() throws Exception {
    return (ListContainer) ((HorizontalPicker) ProgramHost.field(list, "focus")).getChild();
  }

  /** Moves down (then up) the details tab to the row of that text, or of a link to it, and selects it. */
  static void choose(String text) throws Exception {
    for (int i = 0; i < 40; i++) {
      Item row = tab().getSelected();
      if (row instanceof TextWidget && ((TextWidget) row).getText().startsWith(text)
          || row instanceof LinkLabel && ((LinkLabel) row).url.startsWith(text)) {
        ProgramHost.key(-5);
        return;
      }
      ProgramHost.key(i < 20 ? -2 : -1);
    }
    throw new AssertionError("no row " + text);
  }

  static boolean requested(final String url) throws Exception {
    return until(new ProgramHost.Condition() {
      public boolean holds() {
        return requests.contains(url);
      }
    });
  }

  @Test
  public void a_searchShowsTheResultsListAndPagesOn() throws Exception {
    ProgramHost.key(Platform.rightSoftKey);
    assertTrue(nav.activeScreen instanceof PrefetchTask);
    ProgramHost.key(-5);
    type("tulsa");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != null && list.menu.size() > 0;
      }
    }));
    assertEquals(list, ProgramHost.field(ProgramHost.settings(), "current"));
    assertEquals(3, list.menu.readByte());
    assertEquals("tulsa", page().getQuery());
    assertEquals(20, page().totalCount);
    assertEquals(10, page().size());
    assertEquals("Main Street Books", ((SearchResult) page().getElementAt(0)).getText());

    final CharUtil first = page();
    ProgramHost.key('6');
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return list.menu != first && list.menu.size() > 0;
      }
    }));
    assertEquals(10, page().pageStart);
    assertEquals(3, list.menu.readByte());
    String next = ((SearchResult) page().getElementAt(0)).getText();
    for (int i = 0; i < first.size(); i++) {
      assertTrue(!next.equals(((SearchResult) first.getElementAt(i)).getText()));
    }
  }

  @Test
  public void b_detailsOfAResultAndEachOfItsLinks() throws Exception {
    ProgramHost.key(-5);
    assertEquals(2, list.menu.readByte());
    SearchResult place = list.getCurrentItem();
    assertTrue(((HorizontalPicker) ProgramHost.field(list, "focus")).getItems().size() > 1);

    choose(StringUtil.format(Platform.getString(20), place.getPhone()));
    assertTrue(requested("tel:" + place.getPhoneDigits()));

    choose((String) ProgramHost.field(list, "nextTabTag"));
    choose("gmm:");
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() {
        return nav.activeScreen instanceof WebBrowser;
      }
    }));
    // the in-app page is the place's page that request 39 fetched from the server replacement
    final WebBrowser browser = (WebBrowser) nav.activeScreen;
    final HtmlPage shown = (HtmlPage) ((java.util.Vector) ProgramHost.field(browser, "history")).elementAt(0);
    assertTrue(shown.title.startsWith("gmm://places/place/"));
    assertTrue(until(new ProgramHost.Condition() {
      public boolean holds() throws Exception {
        return shown.getContentLength() > 0;
      }
    }));
    ProgramHost.key(Platform.clearKey);

    // no row of the details carries the sms text, so its link goes the way every row's link goes
    ProgramHost.settings().openUrl("sendsms:" + place.getPhoneDigits() + "[" + place.getText() + "]");
    assertTrue(requested("sms:" + place.getPhoneDigits() + "[" + place.getText() + "]"));
    String web = "http://localhost:" + ProgramHost.port + "/place/1.html";
    ProgramHost.settings().openUrl(web);
    assertTrue(requested(web));
  }
}
