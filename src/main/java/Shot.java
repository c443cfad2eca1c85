/*
 * Serializable projectile carrying position, facing, the shooter's id, a server-assigned serverId,
 * a 5 px square hitbox and 25 damage. The server moves it by isLeft and tests getRectangle against
 * walls and heroes.
 */
import java.awt.Rectangle;
import java.io.Serializable;

public class Shot implements Serializable{
    public boolean isLeft;
    public int x, y;
    public int q, c;
    /**
     * Stays -1 for constructors that take no id.
     */
    public int id = -1;
    public int serverId = -1;//identifikuje strelu na serveru
    public int size = 5;
    public int damage = 25;
    
    public Shot(int x, int y){
        this.x = x;
        this.y = y;
        this.q = 0;
        this.c = 0;
    }
    
    public Shot(boolean isLeft, int x, int y, int id){
        this.isLeft = isLeft;
        this.x = x;
        this.y = y;
        this.q = 0;
        this.c = 0;
        this.id = id;
    }
    
    
    public Shot(int x, int y, int q, int c){
        this.x = x;
        this.y = y;
        this.q = q;
        this.c = c;
    }
    
    public Shot(int x, int y, int q, int c, int id){
        this.x = x;
        this.y = y;
        this.q = q;
        this.c = c;
        this.id = id;
    }
    
    public Rectangle getRectangle(){
        return new Rectangle(x, y, size, size);
    }
    /**
     * Lets a caller pick the hitbox size instead of the default size square.
     */
    public Rectangle getRectangle(int sizeX, int sizeY){
        return new Rectangle(x,y,sizeX,sizeY);
    }
}
