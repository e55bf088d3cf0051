package xzr.La.systemtoolbox;

// Returns the five-character piece of the string at the given index.
public class Chunker {
    /**
     * For example, chunk("abcdefghij",1) returns "fghij". It throws if the string is shorter than
     * 5*part+5.
     */
    public String chunk(String string,int part){
        return string.substring(5*part,5*part+5);
    }
}
