package com.soltavex.tungsten.cluster.manager.rules.engine;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.drools.KnowledgeBase;
import org.junit.Test;

/**
 * Compiles the shipped rules with RulesCompiler.main as the README does (the
 * project folder on the classpath) and reads the written base back.
 */
public class RulesCompilerTest
{
    @Test
    public void compilesShippedRulesAndWritesBase() throws Exception
    {
        File out = File.createTempFile("rules", ".compiled");
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(new URLClassLoader(new URL[]{new File(".")
                .toURI().toURL()}, old));
        try
        {
            RulesCompiler.main(new String[]{
                    "conf/db1/tungsten-manager/rules/policy.drl", out.getPath()});
        }
        finally
        {
            t.setContextClassLoader(old);
        }
        KnowledgeBase kbase = RulesCompiler.get(out.getPath());
        assertNotNull(kbase.getRule("com.soltavex.tungsten.cluster.manager.rules",
                "INITIALIZE STATE"));
        out.delete();
    }
}
