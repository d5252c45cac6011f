/*
 * Unit tests of AlchemyRules, Tincture and MyFileFilter with no GUI. JUnit builds a new test
 * instance for each method, so each test gets its own AlchemyRules. The names helper writes
 * tinctures as Name(Left,Right), so one string shows both the names and the free valences of a
 * result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  AlchemyRules rules = new AlchemyRules();

  static String names(List tinctures) {
    String s = "";
    for (int i = 0; i < tinctures.size(); i++) {
      Tincture t = (Tincture) tinctures.get(i);
      s += t.Name + "(" + t.Left + "," + t.Right + ")";
    }
    return s;
  }

  @Test
  public void dockingOnEitherSideWithSortedValences() {
    // The constructor stores the two valences ordered so that Left is at most Right: (1, -1)
    // becomes Left -1 and Right 1. Such a tincture docks at 2, -2 and 0 but not at 3, and (1, 1)
    // does not dock at 1.
    Tincture t = new Tincture("x", 1, -1);
    assertEquals(-1, t.Left);
    assertEquals(1, t.Right);
    assertTrue(t.canDockAt(2));
    assertTrue(t.canDockAt(-2));
    assertTrue(t.canDockAt(0));
    assertFalse(t.canDockAt(3));
    assertFalse(new Tincture("y", 1, 1).canDockAt(1));
  }

  @Test
  public void tincturesDifferFromNullOtherTypesAndUnsetNames() {
    Tincture af = new Tincture("Af", 1, 2);
    assertFalse(af.equals(null));
    assertFalse(af.equals("Af"));
    // Tinctures with no name equal each other but differ from a named one.
    assertFalse(new Tincture().equals(af));
    assertTrue(new Tincture().equals(new Tincture()));
  }

  @Test
  public void tinctureNameIsMadeOfKnownPairs() {
    assertTrue(rules.isTinctureName("AfBt"));
    assertFalse(rules.isTinctureName("XxBt"));
  }

  @Test
  public void findMatchingListsDockingTincturesLessTheGivenOne() {
    Tincture af = rules.findTincture("Af");
    // FindMatching(7) lists 8 tinctures, Bt among them. The two-argument form returns an array
    // that leaves out the given tincture, so it holds exactly one fewer.
    assertEquals(8, rules.FindMatching(7).size());
    assertTrue(rules.FindMatching(7).contains(rules.findTincture("Bt")));
    assertTrue(rules.FindMatching(-7).contains(af));
    assertEquals(rules.FindMatching(-7).size() - 1, rules.FindMatching(-7, af).length);
    assertFalse(Arrays.asList(rules.FindMatching(-7, af)).contains(af));
  }

  @Test
  public void combineBindsEachPairOfSidesAndOrdersNames() {
    // Opposite valences bind and the free sides remain, in order. A(-3,5) with B(3,9) binds -3 and
    // 3 and leaves (5,9). B(-6,4) with A(-9,-4) binds 4 and -4, leaves (-9,-6) and is named AB.
    // Two (5,6) tinctures give nothing.
    assertEquals("AB(5,9)", names(rules.CombineTincture(new Tincture("A", -3, 5), new Tincture("B", 3, 9), 0)));
    assertEquals("AB(-8,5)", names(rules.CombineTincture(new Tincture("A", 2, 5), new Tincture("B", -8, -2), 0)));
    assertEquals("AB(-9,7)", names(rules.CombineTincture(new Tincture("A", -9, 4), new Tincture("B", -4, 7), 0)));
    assertEquals("AB(-9,-6)", names(rules.CombineTincture(new Tincture("B", -6, 4), new Tincture("A", -9, -4), 0)));
    assertEquals("", names(rules.CombineTincture(new Tincture("A", 5, 6), new Tincture("B", 5, 6), 0)));
  }

  @Test
  public void reduceDropsOneTinctureAndKeepsTheLeadingOneOfLongNames() {
    // Reducing AfBt gives Bt and Af. AfBtCp gives AfCp and AfBt, each keeping Af first and the
    // original valences. A single Af gives nothing.
    assertEquals("Bt(1,2)Af(1,2)", names(rules.reduceTincture(new Tincture("AfBt", 1, 2))));
    assertEquals("AfCp(1,2)AfBt(1,2)", names(rules.reduceTincture(new Tincture("AfBtCp", 1, 2))));
    assertEquals("", names(rules.reduceTincture(new Tincture("Af", 1, 2))));
  }

  @Test
  public void colourFollowsTheKnownResult() {
    // Plain Af is light grey, and AfBu, which is unknown, is yellow. An empty result gives orange,
    // "nothing" and "Keine" give light grey, and a real result gives green. The lowercase "afbt"
    // still finds the AfBt result.
    rules.addResult("AfBt", "warm");
    rules.addResult("AfGb", "");
    rules.addResult("AfCp", "nothing");
    rules.addResult("AfTd", "Keine");
    assertEquals(Color.lightGray, rules.getColor(new Tincture("Af", 1, 2)));
    assertEquals(Color.yellow, rules.getColor(new Tincture("AfBu", 1, 2)));
    assertEquals(Color.orange, rules.getColor(new Tincture("AfGb", 1, 2)));
    assertEquals(Color.lightGray, rules.getColor(new Tincture("AfCp", 1, 2)));
    assertEquals(Color.lightGray, rules.getColor(new Tincture("AfTd", 1, 2)));
    assertEquals(Color.green, rules.getColor(new Tincture("afbt", 1, 2)));
  }

  @Test
  public void connectorIsANumberWhereSomeTinctureDocks() {
    // Only numeric text where some tincture docks counts as a connector, so 40, text, the empty
    // string and null do not.
    assertTrue(rules.isConnector("7"));
    assertTrue(rules.isConnector("-7"));
    assertFalse(rules.isConnector("40"));
    assertFalse(rules.isConnector("Af"));
    assertFalse(rules.isConnector(""));
    assertFalse(rules.isConnector(null));
  }

  @Test
  public void firstNonEmptyResultStays() {
    // An empty result does not hold the entry, so "warm" replaces it. "cold" then does not replace
    // "warm", and "afbt" and "AfBt" share one entry.
    rules.addResult("AfBt", "");
    rules.addResult("afbt", "warm");
    rules.addResult("AfBt", "cold");
    assertEquals(1, rules.getResultLength());
    assertEquals("warm", rules.getResult("AfBt"));
  }

  @Test
  public void invalidRecordsAreSkippedOnMergeAndReadAsNull() {
    // The merge skips a record that is not a list, one whose result is an Integer and one whose
    // name is null. setAllResults(null) leaves the single entry. setAllResults(records) takes all
    // 4 as given, reads the Integer record's name as null and reads row 3's result as "ok".
    List bad = new ArrayList(Arrays.asList("AfBt", new Integer(5)));
    List records = new ArrayList(Arrays.asList("no record", bad, new ArrayList(Arrays.asList(null, "x")),
        new ArrayList(Arrays.asList("AfGb", "ok"))));
    rules.mergeAllResults(records);
    assertEquals(1, rules.getResultLength());
    assertEquals("ok", rules.getResult("AfGb"));
    rules.setAllResults(null);
    assertEquals(1, rules.getResultLength());
    rules.setAllResults(records);
    assertEquals(4, rules.getResultLength());
    assertNull(rules.getResult(1, 0));
    assertEquals("ok", rules.getResult(3, 1));
  }

  @Test
  public void fileFilterAcceptsItsExtensionsAndFolders() throws Exception {
    // The filter accepts folders and its extensions in any case. It rejects other extensions and a
    // bare "png" with no dot.
    MyFileFilter filter = new MyFileFilter(new String[] {"png", "jpg"}, "pictures");
    assertTrue(filter.accept(folder.getRoot()));
    assertTrue(filter.accept(new File("tree.JPG")));
    assertTrue(filter.accept(new File("tree.png")));
    assertFalse(filter.accept(new File("tree.xml")));
    assertFalse(filter.accept(new File("png")));
  }
}
