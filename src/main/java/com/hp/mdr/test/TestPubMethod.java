/*
 * Converts one timestamp string to a long with PubMethod.Str2Long under Fmt18 and back with
 * Long2Str, printing all three values, then prints whether each of three sample strings is found
 * by PubMethod's _ExpTMFMT23, _ExpTMFMT19 and _ExpTMFMT18 patterns.
 */
package com.hp.mdr.test;

import com.hp.mdr.util.PubMethod;

import java.util.regex.Matcher;

public class TestPubMethod {
    public static void main(String[] args) {
        _testPubMethod();
    }

    private static void _testPubMethod() {
        String tm_str_ = "20120902151319.564000";
        long ts_ = PubMethod.Str2Long(tm_str_, PubMethod.TimeStrFmt.Fmt18);
        System.out.printf("%s %d %s%n", tm_str_, ts_, PubMethod.Long2Str(ts_, PubMethod.TimeStrFmt.Fmt18));


        Matcher m;

        tm_str_ = "2012-01-02 03:04:05:678000";
        // find() searches for the pattern anywhere in the input, so unless the pattern is anchored
        // a match on part of the string also prints true.
        m = PubMethod._ExpTMFMT23.matcher(tm_str_);
        System.out.println(tm_str_ + " --> " + m.find());

        tm_str_ = "2012-01-02 03:04:05";
        m = PubMethod._ExpTMFMT19.matcher(tm_str_);
        System.out.println(tm_str_ + " --> " + m.find());

        tm_str_ = "20120821143836.003000";
        m = PubMethod._ExpTMFMT18.matcher(tm_str_);
        System.out.println(tm_str_ + " --> " + m.find());
    }
}
