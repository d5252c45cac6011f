/*
 * Holds one shared list of named tinctures, each built from a two-letter name and two integers,
 * plus a separate table of result records that pair a tincture name with a result string.
 * isTinctureName splits a name into two-letter pieces and looks each one up with findTincture.
 * CombineTincture joins two tinctures into a longer one, and reduceTincture takes pieces back out.
 * getResult, locateRec and getColor read the result records, while addResult, mergeAllResults and
 * setResult write them; for each name the first non-empty result is kept.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlchemyRules extends ArrayList {
    /**
     * Shared instance, created on the first getInstance call and returned by every later one.
     */
    static AlchemyRules instance = null;
    public static AlchemyRules getInstance(){
        if (instance == null){
        instance = new AlchemyRules();
    }
        return instance;
    }
  
  /**
   * Empties the given list and refills it with the fixed tincture table. Passing this instance
   * replaces its own rule set in place.
   */
  public void setGermanRules(List rulesList){    
    rulesList.clear();
    
    rulesList.add(new Tincture("Af",7,10));
    rulesList.add(new Tincture("Bn",2,4));
    rulesList.add(new Tincture("Bt",-7,16));
    rulesList.add(new Tincture("Bu",-7,12));
    rulesList.add(new Tincture("By",-18,1));
    rulesList.add(new Tincture("Bz",19,19));
    rulesList.add(new Tincture("Ci",-15,10));
    rulesList.add(new Tincture("Cn",14,16));
    rulesList.add(new Tincture("Cp",-7,17));
    rulesList.add(new Tincture("Cy",-17,10));
    rulesList.add(new Tincture("De",1,10));
    rulesList.add(new Tincture("Di",9,13));
    rulesList.add(new Tincture("Dm",-17,8));
    rulesList.add(new Tincture("Ek",-16,-8));
    rulesList.add(new Tincture("Fa",7,11));
    rulesList.add(new Tincture("Fd",-13,9));
    rulesList.add(new Tincture("Fy",-15,18));
    rulesList.add(new Tincture("Gb",-7,11));
    rulesList.add(new Tincture("Gs",-13,-7));
    rulesList.add(new Tincture("Gu",-14,12));
    rulesList.add(new Tincture("Hd",-16,16));
    rulesList.add(new Tincture("Hp",-15,9));
    rulesList.add(new Tincture("Hr",-14,-12));
    rulesList.add(new Tincture("Hu",-16,13));
    rulesList.add(new Tincture("Hy",11,12));
    rulesList.add(new Tincture("Ib",-20,-14));
    rulesList.add(new Tincture("Ig",-1,20));
    rulesList.add(new Tincture("Il",-20,-14));
    rulesList.add(new Tincture("Ke",-18,-12));
    rulesList.add(new Tincture("Ki",-16,13));
    rulesList.add(new Tincture("Ku",-16,17));
    rulesList.add(new Tincture("Ln",-19,3));
    rulesList.add(new Tincture("Nu",17,18));
    rulesList.add(new Tincture("Oc",-16,7));
    rulesList.add(new Tincture("Ot",-19,-14));
    rulesList.add(new Tincture("Ov",-1,19));
    rulesList.add(new Tincture("Pn",-16,1));
    rulesList.add(new Tincture("Py",10,19));
    rulesList.add(new Tincture("Pz",-4,16));
    rulesList.add(new Tincture("Qr",-12,-11));
    rulesList.add(new Tincture("Rd",-14,6));
    rulesList.add(new Tincture("Rv",2,13));
    rulesList.add(new Tincture("Sp",-17,-10));
    rulesList.add(new Tincture("St",-16,-9));
    rulesList.add(new Tincture("Sy",-2,12));
    rulesList.add(new Tincture("Td",-7,18));
    rulesList.add(new Tincture("Tp",-9,5));
    rulesList.add(new Tincture("Tz",-8,5));    
  }
  /**
   * Empties the given list and refills it with the fixed tincture table. The constructor uses this
   * method to load the starting rules.
   */
  public void setEnglishRules(List rulesList){      
  rulesList.clear();
    
    rulesList.add(new Tincture("Af",7,10));
    rulesList.add(new Tincture("Bn",2,4));
    rulesList.add(new Tincture("Bt",-7,16));
    rulesList.add(new Tincture("Bu",-7,12));
    rulesList.add(new Tincture("By",-18,1));
    rulesList.add(new Tincture("Bz",19,19));
    rulesList.add(new Tincture("Ci",-15,10));
    rulesList.add(new Tincture("Cn",14,16));
    rulesList.add(new Tincture("Cp",-7,17));
    rulesList.add(new Tincture("Cy",-17,10));
    rulesList.add(new Tincture("De",1,10));
    rulesList.add(new Tincture("Di",9,13));
    rulesList.add(new Tincture("Dm",-17,8));
    rulesList.add(new Tincture("Ek",-16,-8));
    rulesList.add(new Tincture("Fa",7,11));
    rulesList.add(new Tincture("Fd",-13,9));
    rulesList.add(new Tincture("Fy",-15,18));
    rulesList.add(new Tincture("Gb",-7,11));
    rulesList.add(new Tincture("Gs",-13,-7));
    rulesList.add(new Tincture("Gu",-14,12));
    rulesList.add(new Tincture("Hd",-16,16));
    rulesList.add(new Tincture("Hp",-15,9));
    rulesList.add(new Tincture("Hr",-14,-12));
    rulesList.add(new Tincture("Hu",-16,13));
    rulesList.add(new Tincture("Hy",11,12));
    rulesList.add(new Tincture("Ib",-20,-14));
    rulesList.add(new Tincture("Ig",-1,20));
    rulesList.add(new Tincture("Il",-20,-14));
    rulesList.add(new Tincture("Ke",-18,-12));
    rulesList.add(new Tincture("Ki",-16,13));
    rulesList.add(new Tincture("Ku",-16,17));
    rulesList.add(new Tincture("Ln",-19,3));
    rulesList.add(new Tincture("Nu",17,18));
    rulesList.add(new Tincture("Oc",-16,7));
    rulesList.add(new Tincture("Ot",-19,-14));
    rulesList.add(new Tincture("Ov",-1,19));
    rulesList.add(new Tincture("Pn",-16,1));
    rulesList.add(new Tincture("Py",10,19));
    rulesList.add(new Tincture("Pz",-4,16));
    rulesList.add(new Tincture("Qr",-12,-11));
    rulesList.add(new Tincture("Rd",-14,6));
    rulesList.add(new Tincture("Rv",2,13));
    rulesList.add(new Tincture("Sp",-17,-10));
    rulesList.add(new Tincture("St",-16,-9));
    rulesList.add(new Tincture("Sy",-2,12));
    rulesList.add(new Tincture("Td",-7,18));
    rulesList.add(new Tincture("Tp",-9,5));
    rulesList.add(new Tincture("Tz",-8,5));    
  }
  
  /**
   * Starts with the English table loaded into the list itself.
   */
  AlchemyRules(){
  super();
  setEnglishRules(this);
}

  /**
   * Chooses a colour for a tincture. Names shorter than three characters, one tincture or less,
   * are light grey. Longer names are yellow with no result record, orange with an empty result,
   * and light grey for "nothing" or "Keine" in any case. Any other result is green.
   */
  public Color getColor(Tincture t){
    if (t.Name.length() < 3) return Color.lightGray;
  if (getResult(t.Name) == null) return Color.yellow; 
    else
  if (getResult(t.Name).equals( "")) return Color.orange;
  
    if((   getResult(t.Name).equalsIgnoreCase( "nothing") || 
          getResult(t.Name).equalsIgnoreCase( "Keine")))
    return Color.lightGray; 
  
  return Color.green;
}

  public String getName(int i){
  Tincture s = (Tincture)this.get(i);
  return s.Name;
}
  /**
   * Checks a name by peeling off two characters at a time. "AfBn" splits into "Af" and "Bn"; both
   * are found, so the answer is true. Null or empty counts as true, which ends the recursion. An
   * odd-length name always leaves a one-character rest and gives false.
   */
  public boolean isTinctureName(String s){
  if ((s == null) || (s.length() == 0)) return true;
  else
  if (s.length() == 1) return false;
  else
  if (s.length() == 2) {
    if (findTincture(s) != null) return true; else return false;
  } else 
  if (s.length() > 2) return isTinctureName(s.substring(0,2)) && isTinctureName(s.substring(2));
  else return false;
}
  /**
   * A connector is a string that parses as an integer at which at least one tincture can dock.
   * Only strings that start with a digit or a minus sign are tried, so "7" can qualify but "+7"
   * never does.
   */
  public boolean isConnector(String s){
  boolean result = false;
  if (s != null && !s.equals("") && (Character.isDigit(s.charAt(0)) | (s.charAt(0) == '-') )){
    try {
      if ( this.FindMatching(Integer.parseInt(s)).size() > 0 )
        result = true;
    } catch (NumberFormatException ex) {
      // a label such as "-" or "7a" is no number, so no connector
    }
  }
  return result;
}
  /**
   * Collects each tincture whose canDockAt accepts the number, scanning the whole list.
   */
  public Set FindMatching(int num){
  
  Set tmpResult = new HashSet();
  for (int i = 0; i < this.size(); i++){
    Tincture temp = (Tincture) this.get(i);

    if (temp.canDockAt(num)){
      tmpResult.add(temp);
      
    }
  }
  return tmpResult;
}
  /**
   * Does the same search but drops the given tincture, then copies the set into an exactly sized
   * array.
   */
  public Tincture[] FindMatching(int num, Tincture t){
  Set s = this.FindMatching(num);
  s.remove(t);
  return (Tincture[]) s.toArray(new Tincture[s.size()]);
}
  /**
   * Builds each name that results from removing one two-character piece. For "AfBnBt", which is
   * longer than 4, the step at i=0 is skipped, giving "AfBt" at i=2 and "AfBn" at i=4. For "AfBn"
   * both pieces can go, giving "Bn" and "Af". A two-letter name reduces to empty, which is not
   * added. Every result keeps the original Left and Right values.
   */
  public List reduceTincture(Tincture t){
  ArrayList result = new ArrayList(20);
  String newName = "";
  for (int i = 0; i < t.Name.length(); i+=2){
    // for longer names the leading tincture is kept
    if (t.Name.length() > 4 && i == 0) continue;
    newName = t.Name.substring(0,i)+t.Name.substring(i+2,t.Name.length());
    Tincture redTincture = new Tincture(newName,t.Left,t.Right);
    if (newName.length() > 0) result.add(redTincture);
  }
  return result;
}
  /**
   * Linear search by exact, case-sensitive name. Returns null when the name is null or not in the
   * list.
   */
  public Tincture findTincture(String name){
  Tincture temp = null;
  for (int i = 0; i < this.size(); i++){
    Tincture candidate = (Tincture) this.get(i);
    if (name != null && name.equals(candidate.Name)) {
      temp = candidate;
      break;
    }
  }
  
  return temp;
}
  private int abs(int i){
  if (i < 0) return i * -1; else return i;
}
  /**
   * Orders the pair by name so the joined name is the same whichever tincture comes first. It then
   * tries all four pairings of one end of t1 with one end of t2. A pairing matches when the two
   * values sum to -1, 0 or 1, and the new tincture keeps the two other ends. Example: Af(7,10) and
   * Bt(-7,16) give 7 + -7 = 0, so AfBt(10,16) is made; the other sums are 23, 3 and 26, so nothing
   * else is made.
   */
  public List CombineTincture(Tincture T1, Tincture T2, int value){
  Set result = new HashSet(4);
  Tincture t1 = T1;
  Tincture t2 = T2;
  if (t1.Name.compareTo(t2.Name) > 0){
    Tincture temp = t1;
    t1 = t2;
    t2 = temp;
  }
  if (abs(t1.Left + t2.Left) < 2)
    result.add(new Tincture(t1.Name + t2.Name,t1.Right,t2.Right));
  if (abs(t1.Left + t2.Right) < 2)
    result.add(new Tincture(t1.Name + t2.Name,t1.Right,t2.Left));
  if (abs(t1.Right + t2.Left) < 2)
    result.add(new Tincture(t1.Name + t2.Name,t1.Left,t2.Right));
  if (abs(t1.Right + t2.Right) < 2)
    result.add(new Tincture(t1.Name + t2.Name,t1.Left,t2.Left));
  
  return new ArrayList(result);
}
  
  /**
   * Result table. Each entry is a list with the tincture name at index 0 and the result at index
   * 1, both strings.
   */
  List alchemyResults = new ArrayList();
  
  //wir legen uns auf Record fest: 1. Feld Tincture, 2. Feld Value
  public Object getResult(int row, int column){
    if (!isValidRec(alchemyResults.get(row))) return null;
    List rec =  (List) alchemyResults.get(row);
    return rec.get(column);
  }
  
  public List getAllResults(){
    return alchemyResults;
  }
  /**
   * Replaces the table contents with the entries of r; null leaves the table unchanged. The record
   * lists are added by reference.
   */
  public void setAllResults(List r){
    if (r == null) return;
    alchemyResults.clear();
    alchemyResults.addAll(r);
  }
  /**
   * Merges through addResult, so a name already present keeps its result unless that result is
   * empty. Invalid records are skipped.
   */
  public void mergeAllResults(List r){
   if (r == null) return;
   for (int i=0; i < r.size(); i++){
    if (isValidRec(r.get(i))) {
      List rec = (List) r.get(i);
      addResult((String)rec.get(0),(String)rec.get(1));
  }
}
}
  /**
   * A record is valid when it is a list whose first two entries are non-null strings. Each check
   * prints a message and returns false at the first failure.
   */
  private boolean isValidRec(Object rec){
    boolean result = true;
  if (rec == null) {
      System.out.println("rec FOUND null RESULT-LIST !! SHOULD NOT HAPPEN !!");
      return false;
  }
  if (!(rec instanceof List)) {
    return false;
  }
  List recList = (List) rec;
  if (recList.size() < 1) {
    
    System.out.println("rec FOUND <1 RECORD !! SHOULD NOT HAPPEN !!");
    return false;
  }
  if (recList.get(0) == null) {
      System.out.println("getResult FOUND null TINCTURE !! SHOULD NOT HAPPEN !!");
      return false;
  }
  if (recList.get(1) == null) {
    
  System.out.println("rec FOUND null TINCTURE !! SHOULD NOT HAPPEN !!");
    return false;
  }
  if (!(recList.get(0) instanceof String)) {
    System.out.println("rec Tincture is not of type String. SHOULD NOT HAPPEN !!");
    return false;
  }
  if (!(recList.get(1) instanceof String)) {
    System.out.println("rec Value is not of type String. SHOULD NOT HAPPEN !!");
    return false;
  }
  
  return true;
}

  /**
   * Returns the first valid record whose name matches ignoring case, or null if there is none.
   */
  private List locateRec(String sTincture){
    List result = null;
    for (int i=0; i < alchemyResults.size(); i++){
      if (isValidRec(alchemyResults.get(i))) {
        List rec = (List) alchemyResults.get(i);
        if (rec.get(0).toString().equalsIgnoreCase(sTincture)){
    result = rec; 
        break;
    }
  }
}
    return result;
}
  
  public String getResult(String sTincture){
  String result = null;
  
  List rec = locateRec(sTincture);
  if (rec != null) result = (String) rec.get(1);
  
  return result;
}
  
  /**
   * Writes one cell. For a row at or past the end, a new record of two empty strings is inserted
   * at that row. This works only when row equals the current size, because List.add throws for a
   * larger index.
   */
  public void setResult(int row, int column, Object obj){
    List rec =  new ArrayList();
    rec.add(0,""); rec.add(1,"");
    if (row < alchemyResults.size()){ //rekkord existiert schon
      rec = (List) alchemyResults.get(row);
    } else alchemyResults.add(row,rec);
    
    rec.set(column, obj);
    alchemyResults.set(row,rec);
  }
  /**
   * Appends a new record for an unknown name. For a known name, a stored empty result is replaced
   * by a non-empty sResult; any other stored result stays.
   */
  public void addResult(String sTincture, String sResult){
    List rec = locateRec(sTincture);
    if (rec == null)       {
      rec =  new ArrayList();
      rec.add(sTincture);
      rec.add(sResult);
      alchemyResults.add(rec);
      return;
    }
    // !!! erster eintrag hat vorrang
    if ( (rec.get(1).toString().equals("")) && (!"".equals(sResult))) rec.set(1,sResult);
  }
  public int getResultLength(){
    return alchemyResults.size();
}
  
}
