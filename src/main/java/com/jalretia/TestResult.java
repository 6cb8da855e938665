/*
 * Exposes test, failure and success counts and an XML result path.
 */
package com.jalretia;

public interface TestResult {

    public int getHowManyTests();
    public int getHowManyFailures();
    public int getHowManySuccess();
    public String getXmlResultPath();

}
