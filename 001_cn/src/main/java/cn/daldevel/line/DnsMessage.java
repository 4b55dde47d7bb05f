/*
 * Builds DNS wire-format queries and checks and parses the matching responses. query writes a
 * header and one question for a validated name, and parse must be given the same name, type and id
 * to accept the reply. parse checks the header, the question echo and the rcode, then walks every
 * resource record through Reader. Reader's position field is the shared cursor that each read
 * advances. Only class-1 answer-section A, AAAA, CNAME and SRV records are kept, and their
 * smallest TTL is capped to give the answer's cache lifetime.
 */
package cn.daldevel.line;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class DnsMessage {
    static final int A = 1, CNAME = 5, AAAA = 28, SRV = 33;
    /**
     * address is set only for A and AAAA records, target only for CNAME and SRV, and priority,
     * weight and port stay 0 except for SRV.
     */
    record Record(String name,int type,long ttl,byte[] address,String target,int priority,int weight,int port){}
    record Answer(List<Record> records,int rcode,long ttl){}
    private DnsMessage(){}
    static String name(String raw){
        // split with limit -1 keeps empty trailing pieces, so a doubled dot or a trailing dot left
        // by normalize becomes an empty label and is rejected.
        String name=IDN.toASCII(LineAddress.normalize(raw)).toLowerCase(Locale.ROOT);
        if(name.isEmpty()||name.length()>253)throw new IllegalArgumentException("Invalid DNS name");
        for(String label:name.split("\\.",-1))if(label.isEmpty()||label.length()>63||!label.matches("[a-z0-9_-]+"))throw new IllegalArgumentException("Invalid DNS label");
        return name;
    }
    static byte[] query(String name,int type,int id){
        try{
            ByteArrayOutputStream bo=new ByteArrayOutputStream();
            DataOutputStream d=new DataOutputStream(bo);
            // header: id, recursion desired, one question
            d.writeShort(id);d.writeShort(0x0100);d.writeShort(1);d.writeShort(0);d.writeShort(0);d.writeShort(0);
            // name() is applied again, so only a validated, lowercased ASCII name is ever encoded.
            for(String label:name(name).split("\\."))
                {byte[] bytes=label.getBytes(StandardCharsets.US_ASCII);d.writeByte(bytes.length);d.write(bytes);}
            // The zero byte ends the name, followed by the query type and class 1.
            d.writeByte(0);d.writeShort(type);d.writeShort(1);return bo.toByteArray();
        }catch(IOException e){throw new UncheckedIOException(e);}
    }
    static Answer parse(byte[] message,String name,int type,int id)throws IOException{
        Reader r=new Reader(message);
        if(r.u16()!=id)throw new IOException("DNS_ID_MISMATCH");
        // The 0xF800 mask keeps the QR bit and the four opcode bits, so 0x8000 means a response to
        // a standard query; the 512 cap bounds the record loop.
        int flags=r.u16(),questions=r.u16(),answers=r.u16(),authorities=r.u16(),additional=r.u16();
        // must be a standard-query response that is not truncated
        if((flags&0xF800)!=0x8000||(flags&0x200)!=0||questions!=1||answers+authorities+additional>512)
            throw new IOException("DNS_INVALID_HEADER");
        if(!r.label().equals(name(name))||r.u16()!=type||r.u16()!=1)throw new IOException("DNS_QUESTION_MISMATCH");
        // Only NOERROR (0) and NXDOMAIN (3) pass; NXDOMAIN records are still parsed, but the
        // answer TTL becomes 0.
        int rcode=flags&0xF;if(rcode!=0&&rcode!=3)throw new IOException("DNS_RCODE_"+rcode);
        ArrayList<Record> records=new ArrayList<>();long ttl=Long.MAX_VALUE;
        for(int i=0;i<answers+authorities+additional;i++){
            // end is computed before require, which rejects rdata running past the message.
            String owner=r.label();int recordType=r.u16(),clazz=r.u16();long recordTtl=r.u32();int length=r.u16();int end=r.position+length;r.require(length);
            byte[] address=null;String target=null;int priority=0,weight=0,port=0;
            // Authority and additional records are still read so the cursor advances, but they are
            // never kept.
            if(i<answers&&clazz==1){
                // An A record whose length is not 4, or an AAAA not 16, falls through to the
                // DNS_INVALID_ADDRESS branch.
                if(recordType==A&&length==4||recordType==AAAA&&length==16)address=Arrays.copyOfRange(message,r.position,end);
                else if(recordType==CNAME){target=r.label();if(r.position!=end)throw new IOException("DNS_INVALID_CNAME");}
                else if(recordType==SRV){
                    // 7 is the six bytes of priority, weight and port plus at least one byte of
                    // target name.
                    if(length<7)throw new IOException("DNS_INVALID_SRV");priority=r.u16();weight=r.u16();port=r.u16();target=r.label();if(r.position!=end)throw new IOException("DNS_INVALID_SRV");
                }else if(recordType==A||recordType==AAAA)throw new IOException("DNS_INVALID_ADDRESS");
                if(address!=null||target!=null){records.add(new Record(owner,recordType,recordTtl,address,target,priority,weight,port));ttl=Math.min(ttl,recordTtl);}
            }
            // Jumping to end skips the rdata of any record that was not decoded.
            r.position=end;
        }
        if(r.position!=message.length)throw new IOException("DNS_TRAILING_BYTES");
        // Example: kept TTLs 600 and 120 give 120, a lone 900 gives 300, and NXDOMAIN or no kept
        // records give 0.
        return new Answer(List.copyOf(records),rcode,rcode==0&&ttl!=Long.MAX_VALUE?Math.min(300,ttl):0);
    }
    private static final class Reader{
        final byte[] bytes;int position;
        /**
         * 12 bytes is the fixed header size.
         */
        Reader(byte[] bytes)throws IOException{if(bytes.length<12||bytes.length>65_535)throw new IOException("DNS_INVALID_LENGTH");this.bytes=bytes;}
        void require(int count)throws IOException{if(count<0||position+count>bytes.length)throw new IOException("DNS_TRUNCATED");}
        int u16()throws IOException{require(2);int v=((bytes[position]&255)<<8)|(bytes[position+1]&255);position+=2;return v;}
        long u32()throws IOException{return((long)u16()<<16)|u16();}
        String label()throws IOException{
            // end records where the caller's cursor resumes after the first compression pointer;
            // jumps and the seen offsets stop pointer loops.
            int cursor=position,end=-1,jumps=0;StringBuilder b=new StringBuilder();Set<Integer> seen=new HashSet<>();
            while(true){
                if(cursor>=bytes.length||++jumps>128||!seen.add(cursor))throw new IOException("DNS_NAME_LOOP");
                int length=bytes[cursor++]&255;
                // compression pointer: continue reading at the referenced offset
                if((length&0xC0)==0xC0){if(cursor>=bytes.length)throw new IOException("DNS_NAME_POINTER");if(end<0)end=cursor+1;cursor=((length&0x3F)<<8)|(bytes[cursor]&255);continue;}
                // Length bytes with top bits 01 or 10 are rejected, as are labels running past the
                // buffer.
                if((length&0xC0)!=0||length>63||cursor+length>bytes.length)throw new IOException("DNS_INVALID_NAME");
                // Example: a name ending in a pointer at offset 20 resumes at 22, while an
                // uncompressed name resumes just past its zero byte.
                if(length==0){position=end<0?cursor:end;return b.toString().toLowerCase(Locale.ROOT);}
                // Bytes outside printable ASCII, and dots, are refused so a label cannot hide
                // extra separators.
                if(!b.isEmpty())b.append('.');for(int i=0;i<length;i++){int ch=bytes[cursor++]&255;if(ch<33||ch>126||ch=='.')throw new IOException("DNS_INVALID_NAME");b.append((char)ch);}
                if(b.length()>253)throw new IOException("DNS_NAME_TOO_LONG");
            }
        }
    }
}
