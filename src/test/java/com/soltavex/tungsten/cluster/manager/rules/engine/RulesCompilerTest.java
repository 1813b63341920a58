package com.soltavex.tungsten.cluster.manager.rules.engine;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.drools.KnowledgeBase;
import org.junit.Test;

/**
 * Compiles the shipped rules with RulesCompiler.main, given their absolute
 * path, and reads the written base back.
 */
public class RulesCompilerTest
{
    @Test
    public void compilesShippedRulesAndWritesBase() throws Exception
    {
        File out = File.createTempFile("rules", ".compiled");
        RulesCompiler.main(new String[]{
                new File("conf/db1/tungsten-manager/rules/policy.drl")
                        .getAbsolutePath(), out.getPath()});
        KnowledgeBase kbase = RulesCompiler.get(out.getPath());
        assertNotNull(kbase.getRule("com.soltavex.tungsten.cluster.manager.rules",
                "INITIALIZE STATE"));
        out.delete();
    }
}
