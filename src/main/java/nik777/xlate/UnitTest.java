/*
 * Runs a console self-check of the string editor and the token replacer, printing a line for each
 * output that differs from its expected value, so a clean run prints only the editor listing and
 * the heading. One editor is built from a substitution script, checked against phone numbers and
 * against addresses it must leave unchanged, then recompiled and checked again. Each template in a
 * table is then expanded against one shared variable map.
 */
package nik777.xlate;

import java.util.HashMap;

public class UnitTest {

    public static void main(String[] args) {

        /*
         * unit test for nik777.xlate.StringUtil (generic specialized string utilities)
        */

        String correct;
        // Four spellings of the same number, all expected to become the international form below.
        String[] test={"022334455","6122334455","00116122334455","22334455"};
        correct="+6122334455";
        // For "00116122334455" to give "+6122334455", the "0011" rule must be tried before the
        // "(0|61)" rule, which would otherwise turn the leading 0 into "+61".
        StringEditor editor=StringUtil.getEditor("s/^0011/+/s/^(0|61)/+61/s/^[0-9]+$/+61$0");
        // Prints each rule in the editor chain, following next until it is null.
        for(StringEditor ed=editor;ed!=null;ed=ed.next)
            System.out.println("editor: "+ed.pattern.pattern()+" -> "+ed.value+"<");
        for(int i=0;i<test.length;i++) {
            if(!correct.equals(editor.edit(test[i])))
                System.out.println("**Error: "+test[i]+" -> "+editor.edit(test[i])+" != "+correct);
        }
        // Neither address matches any rule, because "^[0-9]+$" is anchored at both ends and "@"
        // breaks the digit run.
        test=new String[]{"user@mail.example","22334455@mail.example"};
        for(int i=0;i<test.length;i++) {
            if(!test[i].equals(editor.edit(test[i])))
                System.out.println("**Error: "+test[i]+" -> "+editor.edit(test[i])+" != "+test[i]);
        }
        // The same editor object is reused after compile, now expected to turn "+61" back into a
        // leading 0.
        editor.compile("s/^\\+61/0");
        test=new String[]{"+6122334455"};
        correct="022334455";
        for(int i=0;i<test.length;i++) {
            if(!correct.equals(editor.edit(test[i])))
                System.out.println("**Error: "+test[i]+" -> "+editor.edit(test[i])+" != "+correct);
        }

        /*
         * unit test for TokenReplace, a pattern based token replace
        */
        System.out.println("\nTesting token replacement");
        TokenReplace replace=new TokenReplace();
        String[][] toktest={
            {"{Name}","Fred"},
            {"{Nick}",""},
            {"{Name?name is valid","name is valid"},
            {"{Name!name is valid",""},
            {"{Name:name is valid","Fred"},
            {"{Name, name is valid}","Fredname is valid"},
            {"{Name,' (name is valid)'}","Fred (name is valid)"},
            {"{Name;?xxx}{should not display}","xxx"},
            {"{Nick|Name}","Fred"},
            {"{Name|Nick}","Fred"},
            {"{Nick&Name",""},
            {"{Name&Nick",""},
            {"{Name=Nick",""},
            {"{Name=Name","Fred"},
            {"{Name=First","Fred"},
            {"{Name~Nick",""},
            {"{Name~Name","Fred"},
            {"{Nick|Name:xxx}","Fred"},
            {"{Nick&Name:xxx}","xxx"},
            {"{Nick|Name,xxx}","Fredxxx"},
            {"{Nick&Name,xxx}",""},
            {"{Name=First?xxx","xxx"},
            {"{Name=First:xxx","Fred"},
            {"{Name=Nick?xxx",""},
            {"{Name=Nick:xxx","xxx"},
            {"{Name@","Test person"},
            {"{Name|Nick@","Test person"},
            {"{Name&Nick@",""},
            {"{Name=Nick@",""},
            {"{Name=First@","Test person"},
            {"{Name=First@,xxx","Test personxxx"},

            {"{(encode, base64, abcde)}","YWJjZGU="},
            {"{(decode, base64, YWJjZGU=)}","abcde"},
            {"{(text, 2003/2/1)(date, l D Y H:MI a)}","Feb 1st 2003 00:00 am"},
            {"{(text, 2003/2/1)(date, odate)}","2003-02-01"},
            {"{(text, 2003/2/1)(date, odate)}","2003-02-01"},
            {"{(text, Name)(call, substring, 0, 2)}","Fr"},
            {"{(call, Name.substring, 0, 2)}","Fr"},

            {"{code?code:} {code} qty: {qty,'; '}","code: A1A qty: 10; code: B2B qty: 20; "},
            {"start {code?code:} {code} qty: {qty,'; '}end","start code: A1A qty: 10; code: B2B qty: 20; end"}
        };
        // "Nick" is never put in the map, so the Nick cases test a missing variable.
        HashMap vars=new HashMap(16);
        vars.put("Name","Fred");
        vars.put("First","Fred");
        vars.put("Title","Mr");
        // The "@" cases expect "Test person", so this key is the value of Name.
        vars.put("Fred","Test person");
        // List values make a template repeat once per element, as the last two cases expect.
        vars.put("code",StringUtil.parseList("A1A; B2B",String.class));
        vars.put("qty",StringUtil.parseList("10; 20",String.class));
        int errcount=0;
        for(int i=0;i<toktest.length;i++) {
            String result=replace.parse(toktest[i][0],vars);
            if(!result.equals(toktest[i][1])) {
                System.out.println("**Error (test "+i+"): "+result+" != "+toktest[i][1]);
                errcount++;
            }
        }
        // Only token failures are counted; editor failures are printed but add nothing to
        // errcount.
        if(errcount>0)
            System.out.println("\nUnitTest: errors="+errcount);
    }
}
