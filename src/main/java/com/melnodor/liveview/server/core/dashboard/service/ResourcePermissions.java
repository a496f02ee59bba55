/*
 * Names four permission bits in a long bitmask: isAllowed tests a constant's bit and allow sets
 * it. main is a console exercise. It prints every constant's check against 0 through 16, then
 * builds the combined mask by allowing each constant in turn. It also prints the 64 single-bit
 * powers and which of them a fixed value contains, prints the ResourceType constant named CARD,
 * and round-trips a Permission and a card through Jackson's ObjectMapper.
 */
package com.melnodor.liveview.server.core.dashboard.service;

import com.melnodor.liveview.server.core.dashboard.model.BaseMetaData;
import com.melnodor.liveview.server.core.dashboard.model.Card;
import com.melnodor.liveview.server.core.dashboard.model.Permission;
import com.melnodor.liveview.server.core.dashboard.model.ResourceType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public enum ResourcePermissions {
    
    /**
     * The masks share no bits, so any combination decodes without ambiguity. All four together
     * give 0x17, which is 23.
     */
    READ(0x1), UPDATE(0x2), CREATE(0x4), DELETE(0x10);
    
    private long mask;

    ResourcePermissions(long mask) {
        this.mask = mask;

    }
    
    public long getMask() {
        return mask;
    }
    
    /**
     * Requires this constant's whole mask to be set. For example, permissions 0x13 (19) allows
     * READ, UPDATE and DELETE but not CREATE, since 19 & 4 = 0.
     */
    public boolean isAllowed(long permissions){
        //test to see if the mask bit is on
        return (permissions & mask) == mask;
        
    }
    
    /**
     * OR is idempotent: allowing READ on 0x12 gives 0x13, and allowing it again leaves 0x13.
     */
    public long allow(long permissions){
        //Turn on the bit 
        return permissions | mask;
    }
    
    
    public static void main(String[] args) {
        
        System.out.println("READ");
        // i runs from 0 through 16, so the last pass includes 16, the DELETE bit.
        for(long i=0;i< 17;i++){
            for(ResourcePermissions p : values()){
                System.out.println("Checking " + p.toString() + "[" + p.getMask() + "] against " + i + " -> "+  (p.getMask() & i) + " and " + p.isAllowed(i));
            }
        }

        // Accumulates each constant's mask; after the loop start is 23, and every isAllowed check
        // below prints true.
        long start = 0;
        long next = 0;
        for(ResourcePermissions p : values()){
            next = p.allow(start);
            System.out.println("Adding " + p.toString() + "[" + p.getMask() + "] to " + start + " -> "+  next);
            start = next;
        }
        for(ResourcePermissions p : values()){
            System.out.println("Checking " + p.toString() + "[" + p.getMask() + "] against " + start + " -> "+  (p.getMask() & start) + " and " + p.isAllowed(start));
        } 
        
        // Entry i holds 2 to the power i. The last entry is 1 shifted left 63 times, which as a
        // signed long is Long.MIN_VALUE and prints as a negative number.
        long[] arr = new long[64];
        
        long pow = 1;
        for(int i=0;i<arr.length;i++){
            arr[i] = pow;
            pow = pow << 1;
        }
        System.out.print("[");
        for(int i=0;i<arr.length;i++){
            System.out.print(arr[i]);
            if(i+1<arr.length){
                System.out.print(",");
            }
        }
        System.out.println("]");
        
        long reader = 3145732;
        System.out.print("[");
        for(int i=0;i<arr.length;i++){
            // Prints Y for each bit position set in reader and N otherwise, starting from bit 0.
            if((reader & arr[i]) == arr[i]){
                System.out.print('Y');
            }else{
                System.out.print('N');
            }
            if(i+1<arr.length){
                System.out.print(",");
            }
        }
        System.out.println("]");
        
        // Finds the constant by comparing names through the generic enum API rather than calling
        // ResourceType.valueOf.
        Class<? extends Enum<?>> enumClass = ResourceType.class;
        
        System.out.println( enumClass.isEnum());
        Object[] constants = enumClass.getEnumConstants();
        for(Object e : constants){
            if(((Enum<?>)e).name().equals("CARD")) {
                System.out.println(e);
            }
        }
        
        
        // Serializes a Permission and reads it back. resourceId is never set here, so the printed
        // value is whatever Permission holds by default.
        try{
            Permission p =new Permission();   
            p.setAuthor("sampleuser");
            p.setCreatedDate(System.currentTimeMillis());
            p.setId(1L);
            p.setModifiedDate(System.currentTimeMillis());
            p.setPrincipal("sampleuser");
            p.setResourceType(ResourceType.DASHBOARD);
            p.setValue(15);
            
            ObjectMapper m = new ObjectMapper();
            String json = m.writeValueAsString(p);
            System.out.println(json);
            Permission  copy = m.readValue(json, Permission.class);
            System.out.println(copy.getResourceId());
        }catch(Exception e){
            e.printStackTrace();
        }
        try {
            ObjectMapper m = new ObjectMapper();
            FileInputStream fis = new FileInputStream("P:/be/trunk/liveviewweb/dashboard/test/json/basicDB/cards/26.json");
            // Reads a Card from a JSON file, prints it, and then prints its JSON form.
            BaseMetaData card  = m.readValue(fis, Card.class);
            System.out.println(card);
            System.out.println(m.writeValueAsString(card));
            
            // Copies selected fields into a new Card and sets attributes, visualizations and data
            // to null before serializing it.
            Card other = new Card();
            other.setId(card.getId());
            other.setName(card.getName());
            other.setCreatedDate(card.getCreatedDate());
            other.setModifiedDate(card.getModifiedDate());
            other.setTags(card.getTags());
            other.setAuthor(card.getAuthor());
            other.setDesc(card.getDesc());
            other.setOgElemId(card.getOgElemId());
            other.setOgElemModifiedDate(card.getOgElemModifiedDate());
            other.setType(ResourceType.CARD);
            other.setAttributes(null);
            other.setVisualizations(null);
            other.setData(null);
            
            
            System.out.println(m.writeValueAsString(other));
            
            
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }

}
