import java.io.Serializable;

/**
 * this class represents a single tincture. it basically has
 * a tinctures name and valency (left and right)
 * also provides compatibility functions to determine
 * if two values can atom bind.
 *
 */


public class Tincture implements Serializable{
  public String Name;
  public int Left;
  public int Right;

  // helper intern

  public int abs(int i){
    if (i < 0) return i*-1;
    else return i;
  }


  // returns the name, same as toString()
  public String asString(){
     return Name;
  }

  // same as asString
  public String toString(){
     return Name;
  }


  // returns if an other tincture can be atom bind to this one
  // at valency Connector ( on the left or the right side)
  // of course checking if here still seems to be some place left
  public boolean canDockAt (int Connector){
    // Docking needs a side whose valence plus Connector stays within -1..1. Left -1 with Connector
    // 1 gives 0 and docks, while Left 1, Right 1 with Connector 1 gives 2 on both sides and does
    // not.
    if ( abs(Left + Connector) < 2 || abs(Right + Connector) < 2 )
      return true;
    else return false;

  }

    // compare two tinctures by name (ignoring case) and valences
  public boolean equals( Object o ){
    // anything but a tincture differs; an unset name equals only an unset name
    if (!(o instanceof Tincture)) return false;
    Tincture t = (Tincture)o;
    if ( (t.Name == null ? Name == null : t.Name.equalsIgnoreCase(Name)) && t.Left == Left && t.Right == Right )
    return true;
    else
    return false;
  }


  // the hash code of a tincture is the sum of its valences
  public int  hashCode(){
    // Equal tinctures share valences, so their sums agree.
    return Left+Right;
  }


  // constructor
  public Tincture ( String  name, int left, int right){
    Name = name;
    // Valences are stored sorted, so Left is never greater than Right; Tincture("x", 1, -1) keeps
    // Left -1, Right 1.
    if ( left < right){
       Left = left;
       Right = right;
    }
    else{
      Left = right;
      Right = left;
    }
  }

  // construktor2
  public Tincture (){
    Name  = null;
  }

  
  //helper begin
  public void setName(String s){
    Name = s ; 
  }
  public String getName(){
    return Name; 
  }
  /**
   * The setters assign as given and do not keep that order.
   */
  public void setLeft(int l){
    Left =  l; 
  }
  public int getLeft(){
    return Left;
  }
  public void setRight(int r){
    Right = r;
  }
  public int getRight(){
    return Right;
  }

  //helper end
}
