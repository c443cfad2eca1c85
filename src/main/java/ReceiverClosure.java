/*
 * Reads hero updates from a Receiver's TCP socket as a fixed sequence of primitive fields, and
 * applies them to receiver.list. An id of -1 registers a new hero whose id is its index in the
 * list; any other id updates that index in place. The first stream error, null socket or bad index
 * stops the thread.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ReceiverClosure extends Thread{
        final Receiver receiver;
        ReceiverClosure(Receiver receiver){
            super();
            this.receiver = receiver;
        }
        public void run(){
            receiver.numberOfThreads++;//vlakno je pridano a spusteno
                    String line = null;
                    InputStream  is = null;
                    BufferedInputStream bis = null;
                    DataInputStream dis = null;
                    HeroStats stats = null;
                    boolean stop = false;
                try{
                    // A failure here is only printed; the thread still tries to open the stream.
                    receiver.socket.setTcpNoDelay(true);
                }
                catch(Exception e){
                    System.out.println(e);
                }
                try{                    
                    is = receiver.socket.getInputStream();
                    bis = new BufferedInputStream(is);
                    dis = new DataInputStream(bis);
                }
                catch(IOException e){
                    line = this.getName();
                    System.out.println("IO Error/ Client " + line + " terminated abruptly");
                    stop = true;
                }
                catch(NullPointerException e){
                    line = this.getName();
                    System.out.println("Client " + line + " Closed");
                    stop = true;
                }
                catch(Exception e){
                    System.out.println(e);
                    stop = true;
                }


        while(!stop){
            try{

                     // Each message is one int, two doubles, two ints and five booleans: 4 + 16 +
                     // 8 + 5 = 33 bytes, in exactly this order.
                     int id = dis.readInt();
                     double x = dis.readDouble();
                     double y = dis.readDouble();
                     int checkXPositive = dis.readInt();
                     int checkXNegative = dis.readInt();
                     boolean jump = dis.readBoolean();
                     boolean isOnGround = dis.readBoolean();
                     boolean isStanding = dis.readBoolean();
                     boolean isLeft = dis.readBoolean();
                     boolean isRunning = dis.readBoolean();
                     



                    System.out.println("x= "+x);
                    // The new hero takes the next index, so later messages can address it with
                    // list.get(id). Example: with 3 entries, a -1 message creates hero 3, starting
                    // with health 0.
                    if(id == -1){

                        id  = receiver.list.size();
                        receiver.list.add(new HeroStats(id, 0, x, y, checkXPositive, 
                                    checkXNegative, jump, isOnGround, isStanding, isLeft, isRunning));

                    }
                    else{

                      // id is used directly as a list index, so it must be a position already
                      // assigned; any other value throws IndexOutOfBoundsException, which the
                      // generic handler turns into stopping the loop.
                      receiver.list.get(id).x = x;
                      receiver.list.get(id).y = y;
                      receiver.list.get(id).checkXPositive = checkXPositive;
                      receiver.list.get(id).checkXNegative = checkXNegative;
                      receiver.list.get(id).jump = jump;
                      receiver.list.get(id).isOnGround = isOnGround;
                      receiver.list.get(id).isStanding = isStanding;
                      receiver.list.get(id).isLeft = isLeft;
                      // Health is not in the message, so only movement fields are updated here.
                      receiver.list.get(id).isRunning = isRunning;
                    }
                  }

                
                catch(IOException e){
                    System.out.println(e);
                    line = this.getName();
                    System.out.println("IO Error/ Client " + line + " terminated abruptly");
                    stop = true;
                }                  
                catch(NullPointerException e){
                    line = this.getName();
                    System.out.println("Client " + line + " Closed");
                    stop = true;
                }
                catch(Exception e){
                    System.out.println(e);
                    stop = true;
                }
            }
        }
    }
