/*
 * Reads a module config file into a list of string maps, and the map at index 0 holds a "head"
 * entry naming the kind of file. The first loop looks for a top-level marker. A "!prevent_server"
 * or "!device" block gives a head map plus one field map and ends parsing, while "!module" hands
 * over to the second loop. That loop collects one map per "!view" block plus a head map carrying
 * the class. A block is closed by repeating its opening marker, and parsing is ended by
 * exceptions, so a truncated file still returns what was gathered.
 */
package xzr.La.systemtoolbox.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;

import xzr.La.systemtoolbox.helpers.parsers.AfterEquals;
import xzr.La.systemtoolbox.helpers.parsers.LineDecoder;

public class ModuleConfigParser {

    // Parsing ends by an exception (end of file or a finished block); whatever was collected so far is returned.
    public static ArrayList<HashMap<String, String>> parseFile(String path){
        BufferedReader reader;
        String line;
        ArrayList<HashMap<String,String>> result;
        try {
            // A path that cannot be opened returns null. This is distinct from the list that is
            // returned once the file is open.
            reader = new BufferedReader(new FileReader(new File(path)));
            result = new ArrayList<>();
        } catch (Exception e){
            return null;
        }
        try {
            while (true) {
                // Top-level lines go through LineDecoder before being compared with the markers,
                // and lines that match no marker are skipped.
                line = LineDecoder.decode(reader.readLine());
                if (line.equals("!prevent_server")) {
                    HashMap<String, String> map = new HashMap<>();
                    // The head map goes in at index 0 and the field map at index 1, so a closed
                    // server block comes back as [{head=prevent_server}, {ip, port, name}].
                    map.put("head", "prevent_server");
                    result.add(0, map);
                    map=new HashMap<>();
                    while (true) {
                        // Field lines here are read raw, not passed through LineDecoder. At end of
                        // file readLine returns null, and startsWith then throws
                        // NullPointerException, which the outer catch turns into a return holding
                        // only the head map.
                        line = reader.readLine();
                        if (line.startsWith("ip=")) {
                            map.put("ip", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("port=")) {
                            map.put("port", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("name=")) {
                            map.put("name", AfterEquals.afterEquals(line));
                        }
                        if (line.equals("!prevent_server")) {
                            break;
                        }
                    }
                    // This point is reached only after the closing "!prevent_server" line. The
                    // throw then skips the rest of the file and lands in the catch, which returns
                    // the two-entry list.
                    result.add(1, map);
                    throw new Exception("fuck u");
                }
                if (line.equals("!device")) {
                    HashMap<String, String> map = new HashMap<>();
                    // Device properties are stored under the positional keys e1 to e5, in the
                    // order model, brand, manufacturer, build product, device. A missing property
                    // line just leaves its key absent.
                    map.put("head", "device");
                    result.add(0, map);
                    map = new HashMap<>();
                    while (true) {
                        // Reading and end-of-file behaviour match the server block, so without the
                        // closing "!device" line the field map is never added.
                        line = reader.readLine();
                        if (line.startsWith("ro.product.model=")) {
                            map.put("e1", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("ro.product.brand=")) {
                            map.put("e2", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("ro.product.manufacturer=")) {
                            map.put("e3", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("ro.build.product=")) {
                            map.put("e4", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("ro.product.device=")) {
                            map.put("e5", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("name=")) {
                            map.put("name", AfterEquals.afterEquals(line));
                        }
                        if (line.equals("!device")) {
                            break;
                        }
                    }
                    // The closing marker was found, and the throw ends parsing with [head,
                    // fields].
                    result.add(1, map);
                    throw new Exception("fuck u");
                }
                // "!module" is the only marker that goes on to the second loop, and any other
                // content before it is ignored.
                if (line.equals("!module")) {
                    break;
                }
            }
            while (true) {
                line = LineDecoder.decode(reader.readLine());
                // Each "class=" line inserts a new head map at index 0, ahead of views already
                // collected. The head therefore comes first even if it follows some "!view"
                // blocks, and a second "class=" line would push the first head to index 1.
                if (line.startsWith("class=")) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("class", AfterEquals.afterEquals(line));
                    map.put("head", "module");
                    result.add(0, map);
                }
                if (line.equals("!view")) {
                    // One map is built per view block and appended in file order after the head.
                    // Keys absent from the block are simply missing from the map.
                    HashMap<String, String> map = new HashMap<>();
                    while (true) {
                        line = LineDecoder.decode(reader.readLine());
                        if (line.startsWith("view=")) {
                            map.put("view", AfterEquals.afterEquals(line));
                        }
                        // "text=" and a later "@text" block both write the "text" key, so
                        // whichever comes last in the block wins.
                        if (line.startsWith("text=")) {
                            map.put("text", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("onboot=")) {
                            map.put("onboot", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("core=")) {
                            map.put("core", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("root=")) {
                            map.put("root", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("width=")) {
                            map.put("width", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("hint=")) {
                            map.put("hint", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("item=")) {
                            map.put("item", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("item_file=")) {
                            map.put("item_file", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("item_file_io=")) {
                            map.put("item_file_io", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("item_file_thp=")) {
                            map.put("item_file_thp", AfterEquals.afterEquals(line));
                        }
                        if (line.startsWith("item_file_tcp=")) {
                            map.put("item_file_tcp", AfterEquals.afterEquals(line));
                        }
                        // This reads a multi-line value. Raw lines are concatenated, each followed
                        // by "\n", until a line that decodes to "@show", so lines "a" and "b" give
                        // "a\nb\n". The closing line itself is not stored.
                        if (line.equals("@show")) {
                            String add = "";
                            while (true) {
                                line = reader.readLine();
                                if (LineDecoder.decode(line).equals("@show")) {
                                    break;
                                }
                                add = add + line + "\n";
                            }
                            map.put("show", add);
                        }
                        // The same accumulation is used for "@click", "@current", "@done", "@text"
                        // and "@max", each closed by its own marker line.
                        if (line.equals("@click")) {
                            String add = "";
                            while (true) {
                                line = reader.readLine();
                                if (LineDecoder.decode(line).equals("@click")) {
                                    break;
                                }
                                add = add + line + "\n";
                            }
                            map.put("click", add);
                        }
                        if (line.equals("@current")) {
                            String add = "";
                            while (true) {
                                line = reader.readLine();
                                if (LineDecoder.decode(line).equals("@current")) {
                                    break;
                                }
                                add = add + line + "\n";
                            }
                            map.put("current", add);
                        }
                        if (line.equals("@done")) {
                            String add = "";
                            while (true) {
                                line = reader.readLine();
                                if (LineDecoder.decode(line).equals("@done")) {
                                    break;
                                }
                                add = add + line + "\n";
                            }
                            map.put("done", add);
                        }
                        if (line.equals("@text")) {
                            String add = "";
                            while (true) {
                                line = reader.readLine();
                                if (LineDecoder.decode(line).equals("@text")) {
                                    break;
                                }
                                add = add + line + "\n";
                            }
                            map.put("text", add);
                        }
                        if (line.equals("@max")) {
                            String add = "";
                            while (true) {
                                line = reader.readLine();
                                if (LineDecoder.decode(line).equals("@max")) {
                                    break;
                                }
                                add = add + line + "\n";
                            }
                            map.put("max", add);
                        }
                        // The closing "!view" ends the block, and the map is appended only after
                        // this break.
                        if (line.equals("!view")) {
                            break;
                        }
                    }
                    result.add(map);
                }
                // A second "!module" line ends the module section. The throw after the loop sends
                // the normal finish through the same catch as the errors.
                if (line.equals("!module")){
                    break;
                }
            }
            throw new Exception("fuck u");
        } catch (Exception e){
            // The catch is both the normal and the error exit. It closes the reader, ignoring any
            // close failure, and returns the list built so far.
            try{reader.close();}catch (Exception e1){}
            return result;
        }
    }

}
