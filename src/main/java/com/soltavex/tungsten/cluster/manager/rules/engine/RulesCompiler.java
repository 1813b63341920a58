/*
 * Compiles a single DRL rules file into a Drools knowledge base set up for stream event
 * processing, and writes that base to disk with Java serialization. main checks the input path,
 * works out the output path, then calls compile and save in that order. get reads such a file
 * back, and isLaterThan compares the modification times of two files. readKnowledgeBase and
 * getRulesFileList build one base from every .drl file under the manager.home rules directory. On
 * the command-line path, every failure ends the process with status 1: compile exits on its own,
 * and main exits on any other exception.
 */
package com.soltavex.tungsten.cluster.manager.rules.engine;

import com.soltavex.tungsten.manager.exception.PolicyManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseConfiguration;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilder;
import org.drools.builder.KnowledgeBuilderError;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.conf.EventProcessingOption;
import org.drools.definition.KnowledgePackage;
import org.drools.io.ResourceFactory;

public class RulesCompiler
{
    /**
     * Shared log4j logger, used to log each file being compiled and each builder error.
     */
    private static Logger       logger             = Logger.getLogger(RulesCompiler.class);

    /**
     * Compiles the rules given on the command-line, and saves the compiled
     * rules in an output file.
     * 
     * @param args The name of the matching rules file
     */
    public static void main(String[] args)
    {
        // With no arguments there is no rules file, so the usage line is printed and the JVM exits
        // before args[0] would be read.
        if (args.length == 0)
        {
            System.out.println("Usage: compile <rulesFile> [<outputFile>]");
            System.exit(1);
        }

        String rulesFile = args[0];
        KnowledgeBase kbase = null;
        try
        {
            File theFile = validateFile(rulesFile);
            String outputFileName = null;
            // Example: for the argument rules/policy.drl alone, the output is <absolute path of
            // rules>/policy.drl.compiled; getAbsoluteFile is needed because a bare name such as
            // policy.drl has no parent until it is resolved against the working directory.
            if (args.length > 1)
                outputFileName = args[1];
            else
                outputFileName = String.format("%s%s%s.compiled",
                        theFile.getAbsoluteFile().getParent(), File.separator,
                        theFile.getName());

            System.out.printf("Compiling %s...\n", rulesFile);
            // The path checked on disk by validateFile is the one compile reads. A parse failure
            // inside compile exits with status 1 rather than reaching the catch below.
            kbase = compile(rulesFile);

            System.out.printf("Saving compiled rules to %s...\n",
                    outputFileName);
            // The whole knowledge base is serialized, so no rules need to be parsed again when it
            // is loaded back through get.
            save(kbase, outputFileName);
        }
        catch (Exception e)
        {
            // Failures caught here are printed and the process exits with status 1.
            System.out.println(String.format(
                    "Unable to compile %s, reason=%s", rulesFile, e));
            System.exit(1);
        }
    }

    /**
     * Writes pkg as one Java-serialized object, so pkg must be Serializable. Closing oos flushes
     * its buffer into fout, and the finally closes fout even when opening the stream or writing
     * fails.
     */
    static void save(Object pkg, String outputPath) throws Exception
    {
        FileOutputStream fout = new FileOutputStream(outputPath);
        try
        {
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(pkg);
            oos.close();
        }
        finally
        {
            fout.close();
        }
    }

    /**
     * Reverse of save: reads exactly one serialized object and casts it to KnowledgeBase. A file
     * written by save from a compile result loads back, while a file holding any other type fails
     * with ClassCastException.
     */
    @SuppressWarnings("unused")
    static KnowledgeBase get(String compiledKBasePath) throws Exception
    {
        FileInputStream fin = new FileInputStream(compiledKBasePath);
        KnowledgeBase kbase;
        try
        {
            ObjectInputStream ois = new ObjectInputStream(fin);
            kbase = (KnowledgeBase) ois.readObject();
            ois.close();
        }
        finally
        {
            fin.close();
        }

        return kbase;
    }

    /**
     * Load DRL files from the rules directory.
     * 
     * @throws Exception
     */
    @SuppressWarnings("unused")
    private KnowledgeBase readKnowledgeBase() throws Exception
    {
        // The rules directory is resolved from this property, so an unset property stops loading
        // before any file is read.
        String managerHome = System.getProperty("manager.home");
        if (managerHome == null)
        {
            throw new PolicyManagerException(
                    "The Java system property 'manager.home' must be defined before starting the rules engine");
        }

        String clusterManagerRulesDir = managerHome + File.separator + "rules";

        // Only bare file names come back; each is read from this directory.
        String[] rulesSourceFileList = getRulesFileList(clusterManagerRulesDir);

        KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
                .newKnowledgeBuilder();
        KnowledgeBaseConfiguration config = KnowledgeBaseFactory
                .newKnowledgeBaseConfiguration();
        // STREAM processing is set on the configuration before newKnowledgeBase(config) below,
        // because the base takes its options when it is created.
        config.setOption(EventProcessingOption.STREAM);

        for (String rulesFile : rulesSourceFileList)
        {
            logger.info(String.format("Loading and compiling rules contained in %s",
                    rulesFile));

            kbuilder.add(
                    ResourceFactory.newFileResource(clusterManagerRulesDir
                            + File.separator + rulesFile),
                    ResourceType.DRL);

            // Errors are checked after each add, so loading stops at the first file that leaves
            // errors, and the exception names that file.
            KnowledgeBuilderErrors errors = kbuilder.getErrors();
            if (errors.size() > 0)
            {
                for (KnowledgeBuilderError error : errors)
                {
                    logger.error(error);
                }

                throw new PolicyManagerException(
                        String.format(
                                "Could not parse %s. Make sure the file exists, is readable, and is on the classpath",
                                clusterManagerRulesDir + File.separator
                                        + rulesFile));
            }
        }

        KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase(config);

        for (KnowledgePackage pkg : kbuilder.getKnowledgePackages())
        {

        }
        // Packages from all the files are added to the single base in one call.
        kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());

        return kbase;
    }

    /**
     * Builds a stream-mode base from one DRL path. Any Throwable, including the parse-failure
     * Exception thrown inside the try, is logged and ends the process with status 1, so a caller
     * that gets a return value gets a built base.
     */
    static KnowledgeBase compile(String rulesFile)
    {
        try
        {
            KnowledgeBuilder kbuilder = KnowledgeBuilderFactory
                    .newKnowledgeBuilder();
            KnowledgeBaseConfiguration config = KnowledgeBaseFactory
                    .newKnowledgeBaseConfiguration();
            config.setOption(EventProcessingOption.STREAM);

            logger.info(String.format("Loading and compiling rules contained in %s",
                    rulesFile));

            kbuilder.add(
                    ResourceFactory.newFileResource(rulesFile),
                    ResourceType.DRL);

            KnowledgeBuilderErrors errors = kbuilder.getErrors();
            if (errors.size() > 0)
            {
                for (KnowledgeBuilderError error : errors)
                {
                    logger.error(error);
                }

                throw new Exception(
                        String.format(
                                "Could not parse %s. Make sure the file exists, is readable, and is on the classpath",
                                rulesFile));
            }

            KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase(config);
            kbase.addKnowledgePackages(kbuilder.getKnowledgePackages());

            return kbase;
        }
        catch (Throwable t)
        {
            logger.error("Cannot run without a policy manager loaded. Exiting....",
                    t);
            System.exit(1);
        }

        return null;
    }

    /**
     * Checks run in order (exists, isFile, canRead), and the first one that fails is thrown; for
     * example, a directory path fails with "... is not a file." and its readability is never
     * checked.
     */
    static File validateFile(String path) throws Exception
    {
        File file = new File(path);
        if (!file.exists())
            throw new Exception(String.format("File %s does not exist.",
                    path));
        if (!file.isFile())
            throw new Exception(String.format("%s is not a file.", path));
        if (!file.canRead())
            throw new Exception(String.format("File %s is not readable", path));

        return file;
    }

    /**
     * Both paths must pass validateFile first. The comparison is strict, so equal times such as
     * 2000 and 2000 give false.
     */
    static boolean isLaterThan(String fileToCheckName,
            String fileToCheckAgainstName) throws Exception
    {
        File fileToCheck = validateFile(fileToCheckName);
        File fileToCheckAgainst = validateFile(fileToCheckAgainstName);

        if (fileToCheck.lastModified() > fileToCheckAgainst.lastModified())
            return true;
        else
            return false;
    }

    /**
     * get DRL files from the rules directory.
     */

    private String[] getRulesFileList(String clusterManagerRulesDir)
            throws PolicyManagerException
    {
        // Returns bare names relative to this directory, not full paths, so callers must prefix
        // the directory when opening each one.
        File rulesBaseDir = new File(clusterManagerRulesDir);
        if (!rulesBaseDir.exists())
        {
            throw new PolicyManagerException(String.format(
                    "The directory %s does not exist.  Cannot load rules.",
                    clusterManagerRulesDir));
        }

        if (!rulesBaseDir.isDirectory())
        {
            throw new PolicyManagerException(
                    String.format(
                            "The file %s exists but is not a directory.  Cannot load rules.",
                            clusterManagerRulesDir));
        }

        String[] rulesSourceFileList = rulesBaseDir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                // endsWith is case-sensitive: policy.drl is accepted, while policy.DRL and
                // policy.drl.bak are not.
                if (name.endsWith(".drl"))
                {
                    return true;
                }
                else
                    return false;
            }
        });

        // An empty list is an error, because a base with no rules could not make any decisions.
        if (rulesSourceFileList.length == 0)
        {
            throw new PolicyManagerException(String.format(
                    "No rules source files (*.drl) were found in directory %s.  Cannot load rules.",
                    clusterManagerRulesDir));
        }

        return rulesSourceFileList;
    }
}
