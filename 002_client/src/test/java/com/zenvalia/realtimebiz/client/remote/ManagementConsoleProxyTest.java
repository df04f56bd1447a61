/*
 * Checks that the management console calls, made through ManagementConsoleProxy, return the
 * expected typed values: applications, perspectives, segments, event types, event searches, skins,
 * CLOB text, translations and property values. The names helper turns domain objects into plain
 * names so that results can be compared with strings. The connection must be awaited before the
 * proxy is built and called.
 */
package com.zenvalia.realtimebiz.client.remote;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvalia.kiron.rmi.RMIClient;
import com.zenvalia.realtimebiz.client.Rtb;
import com.zenvalia.realtimebiz.commons.domain.ApplicationDTO;
import com.zenvalia.realtimebiz.commons.domain.CLOBEventPropertyProxy;
import com.zenvalia.realtimebiz.commons.domain.EventType;
import com.zenvalia.realtimebiz.commons.domain.Perspective;
import com.zenvalia.realtimebiz.commons.domain.PropertyValueResult;
import com.zenvalia.realtimebiz.commons.domain.RTBSkin;
import com.zenvalia.realtimebiz.commons.domain.RTBSkinList;
import com.zenvalia.realtimebiz.commons.domain.SearchParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** The management console calls, as the back office makes them, against the console stand-in. */
class ManagementConsoleProxyTest {

  /**
   * Maps each item to its name by type, using getEventTypeName for event types and getName for the
   * rest; any other item, such as a string, is kept as is, in iterator order.
   */
  static ArrayList names(Collection items) {
    ArrayList names = new ArrayList();
    for (Iterator it = items.iterator(); it.hasNext(); ) {
      Object item = it.next();
      names.add(item instanceof ApplicationDTO ? ((ApplicationDTO) item).getName()
          : item instanceof Perspective ? ((Perspective) item).getName()
          : item instanceof EventType ? ((EventType) item).getEventTypeName()
          : item instanceof RTBSkin ? ((RTBSkin) item).getName() : item);
    }
    return names;
  }

  @Test
  void consoleCallsBringBackTypedResults() {
    assertTrue(Rtb.waitForConnection()); // the settings, and this JVM's peer
    // With one argument the RMIClient has no peer name, so its calls go out as this JVM's peer,
    // Peer.getKip, to destination "0".
    ManagementConsoleProxy console = new ManagementConsoleProxy(new RMIClient("0"), -1);
    assertTrue(names(console.getApplications()).contains("WebShop"));
    assertTrue(names(console.getApplicationsByType("Web")).contains("WebShop"));
    assertTrue(names(console.getUpdatedApplicationsByType("Web")).contains("WebShop"));
    assertEquals("Web", ((ApplicationDTO) console.getApplicationsByType("Web").iterator().next()).getApplicationType());
    assertTrue(names(console.getPerspectives()).contains("Web"));
    HashSet segments = new HashSet(Arrays.asList(new String[] {"Premium", "Customers"}));
    // Compared as sets, so order and repeats in the results do not matter.
    assertEquals(segments, new HashSet(console.getSegments()));
    assertEquals(segments, new HashSet(console.getSegmentsByApp("WebShop")));
    // Compared as an ordered list: Purchase must come before Login.
    assertEquals(Arrays.asList(new String[] {"Purchase", "Login"}), names(console.getEventTypes("WebShop")));

    SearchParams params = new SearchParams();
    params.setApplication("WebShop");
    params.setEventTypes(new String[] {"Login"});
    assertEquals(3, console.eventSearch(params).getNumberOfEvents());
    assertEquals(3, console.eventSearch("admin", params).getNumberOfEvents());
    assertEquals(3, console.eventSearch("en", "admin", params).getNumberOfEvents());

    RTBSkinList skins = console.getUserRTBSkins();
    // Relies on names keeping the list's order; if no skin is named Default, indexOf gives -1 and
    // get fails.
    RTBSkin skin = (RTBSkin) skins.get(names(skins).indexOf("Default"));
    assertEquals(skin.getId(), console.setRTBSkinChanges(skin));
    assertEquals(-1, console.getUserDefaultSkin()); // the invoker is not signed in

    CLOBEventPropertyProxy clob = Rtb.createCLOBEventProperty();
    // The id is taken before writing, and the text is read back only after close.
    String clobId = clob.getId();
    clob.append("one\ntwo");
    clob.close();
    assertEquals("one\ntwo", console.getCLOBData(clobId));

    assertEquals("", console.getModelTranslation("en"));
    assertTrue(console.getPropertyValues("WebShop", new String[] {"Purchase"}, "product", "B", "text", 10) instanceof PropertyValueResult);
    assertTrue(console.reloadAllPropertyValueCache());
  }
}
