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
            Receiver.access$008(receiver);//vlakno je pridano a spusteno
                    String line = null;
                    InputStream  is = null;
                    BufferedInputStream bis = null;
                    DataInputStream dis = null;
                    HeroStats stats = null;
                    boolean stop = false;
                try{
                    Receiver.access$100(receiver).setTcpNoDelay(true);
                }
                catch(Exception e){
                    System.out.println(e);
                }
                try{                    
                    is = Receiver.access$100(receiver).getInputStream();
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
                    if(id == -1){

                        id  = Receiver.access$200(receiver).size();
                        Receiver.access$200(receiver).add(new HeroStats(id, 0, x, y, checkXPositive, 
                                    checkXNegative, jump, isOnGround, isStanding, isLeft, isRunning));

                    }
                    else{

                      Receiver.access$200(receiver).get(id).x = x;
                      Receiver.access$200(receiver).get(id).y = y;
                      Receiver.access$200(receiver).get(id).checkXPositive = checkXPositive;
                      Receiver.access$200(receiver).get(id).checkXNegative = checkXNegative;
                      Receiver.access$200(receiver).get(id).jump = jump;
                      Receiver.access$200(receiver).get(id).isOnGround = isOnGround;
                      Receiver.access$200(receiver).get(id).isStanding = isStanding;
                      Receiver.access$200(receiver).get(id).isLeft = isLeft;
                      Receiver.access$200(receiver).get(id).isRunning = isRunning;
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
