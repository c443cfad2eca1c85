/*
 * Serializable snapshot of one hero's id, position, movement flags and health, exchanged between
 * clients and the server. The server matches heroes by id, keeps its own health value, and uses
 * getRectangle for shot hits.
 */
import java.awt.Rectangle;
import java.io.Serializable;

public class HeroStats implements Serializable{
    public int id;
    public double x, y;
    public int checkXPositive, checkXNegative;
    /**
     * The default hitbox is 30 px wide and 50 px tall.
     */
    public int width = 30, height = 50;
    public boolean jump;
    public boolean isOnGround;
    public boolean isStanding;
    public boolean isLeft;
    public boolean isRunning;
    public boolean disconnect = false;
    public int health;
    
    public HeroStats(){
        this.x = 0;
    }
    
    public HeroStats(int id, int health,
            double x, double y, int checkXPositive, int checkXNegative, 
           boolean jump, boolean isOnGround, boolean isStanding, boolean isLeft, boolean isRunning){
       
        this.id = id;
        this.health = health;
        this.x = x;
        this.y = y;
        this.checkXPositive = checkXPositive;
        this.checkXNegative = checkXNegative;
        this.jump = jump;
        this.isOnGround = isOnGround;
        this.isStanding = isStanding;
        this.isLeft = isLeft;
        this.isRunning = isRunning;
    }
    
    /**
     * Does the same assignments as the full constructor, so an existing object can be refilled
     * instead of replaced.
     */
    public void fillStats(int id, int health,
            double x, double y, int checkXPositive, int checkXNegative, 
           boolean jump, boolean isOnGround, boolean isStanding, boolean isLeft, boolean isRunning){
       
        this.id = id;
        this.health = health;
        this.x = x;
        this.y = y;
        this.checkXPositive = checkXPositive;
        this.checkXNegative = checkXNegative;
        this.jump = jump;
        this.isOnGround = isOnGround;
        this.isStanding = isStanding;
        this.isLeft = isLeft;
        this.isRunning = isRunning;
    }
    
    public void disconnect(){
        this.disconnect = true;
    }
    public Rectangle getRectangle(){
        // Coordinates are truncated to int, so x=12.9 gives a rectangle starting at 12.
        return new Rectangle((int)x,(int)y,width,height);
    }
    
}
