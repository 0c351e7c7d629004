/*
 * Mutable holder of five display strings for one serial port (name, type, owner, sent and
 * received), read column by column by CommStatusTableModel.
 */
package com.jalrebex.eroslink;

public class CommPortInfo {
    private String name;
    private String type;
    private String owner;
    /**
     * Sent and received are kept as text, and the table shows them as given.
     */
    private String sent;
    private String received;
    
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }
    public void setType(String type){
        this.type = type;
    }
    public String getType(){
        return this.type;
    }
    public void setOwner(String owner){
        this.owner = owner;
    }
    public String getOwner(){
        return this.owner;
    }
    public void setSent(String sent){
        this.sent = sent;
    }
    public String getSent(){
        return this.sent;
    }
    public void setReceived(String received){
        this.received = received;
    }
    public String getReceived(){
        return this.received;
    }
}
