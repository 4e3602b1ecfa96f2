/*
 * Applies versioned upgrade patches to the E3 installation and records the new version, with all
 * the work done inside the constructor. It loads every "v"-prefixed patch folder in name order as
 * a PatchDes, then runs each patch set newer than the configured version. The database is backed
 * up once, before the first such set. Any failure calls back every initialised patch and restores
 * the backup. On success the version element of the server XML file is rewritten. The fields
 * currPatch, operatInfo and result carry progress and outcome to getCurrOperate and getResult.
 */
package com.e3.update.processor;

import com.e3.update.UpateConstants;
import com.e3.update.UpdateConfigure;
import com.e3.update.exception.JarLoadException;
import com.e3.update.exception.PatchLoadException;
import com.e3.update.exception.UpgradeException;
import com.e3.update.patch.Patch;
import com.e3.update.patch.PatchDes;
import com.e3.update.pubsub.CommonUtils;
import com.e3.update.pubsub.Compare;
import com.e3.update.pubsub.FileUtils;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UpdateProcessor {

    private static Log log = LogFactory.getLog(UpdateProcessor.class);

    /**
     * Patch sets in folder-name order, filled by the constructor before any patch runs.
     */
    private final List<PatchDes> patchDeses;

    /**
     * Read once at construction; every version comparison below uses this value, not the one
     * rewritten into server.xml.
     */
    private final String currVersion = UpdateConfigure.version;

    /**
     * True for any casing of "mysql"; any other value takes the Firebird file-copy path in backup
     * and restore.
     */
    private final boolean mysql = StringUtils.equalsIgnoreCase(UpdateConfigure.db, "mysql");

    /**
     * Patch whose getCurrState answers getCurrOperate; null means operatInfo is reported instead.
     */
    private Patch currPatch;

    private boolean result;

    /**
     * Overwritten after each successful exec, so it ends as the version of the last patch set
     * whose patches all ran.
     */
    private String newVersion;

    private String operatInfo;


    public UpdateProcessor(File updateDirs) throws UpgradeException,FileNotFoundException, JarLoadException, PatchLoadException {
        //文件过滤器，只列出以v开头的补丁包
        File[] listFile = updateDirs.listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Matches both "v" and "V" prefixes; other entries in the folder are
                        // ignored.
                        return StringUtils.startsWithIgnoreCase(name,
                                "v");
                    }
                });

        Arrays.sort(listFile, new Comparator<File>() {
            //排序，根据文件名来做升序排列
            @Override
            public int compare(File f1, File f2) {

                // Plain String ordering, compared character by character, so "v1.10" sorts before
                // "v1.9".
                return f1.getName().compareTo(f2.getName());
            }
        });

        this.patchDeses = new ArrayList<PatchDes>();

        try {

            for (File updateDir : listFile) {

                log.debug("初始化补丁包文件，补丁包文件路径为：" + updateDir.getPath());

                PatchDes patchDes = new PatchDes(updateDir);

                log.debug("完成补丁包加载");

                if (StringUtils.equals(UpateConstants.UPDATE_TYPE, "single")){

                    // For version "3.2.1", firstLocation is 1 and the major part "3" is compared
                    // with currVersion; a larger major part aborts loading.
                    int firstLocation = StringUtils.indexOf(patchDes.getVersion(),".");

                    if(Compare.greaterThan(StringUtils.substring(patchDes.getVersion(),0,firstLocation),currVersion))
                            throw new FileNotFoundException("升级失败，系统不支持跨大版本升级");

                    if (StringUtils.equals(UpdateConfigure.copyright,"TOA") ){
                        // TOA builds also compare the major.minor part, e.g. "3.2" from "3.2.1",
                        // so a jump in the minor number is rejected too.
                        int secondLocation = StringUtils.indexOf(patchDes.getVersion(),".",firstLocation+1);
                        String pathchVersionL = StringUtils.substring(patchDes.getVersion(),0,secondLocation);
                        log.debug("pathchVersionL:"+pathchVersionL);
                        if(Compare.greaterThan(pathchVersionL,currVersion))
                            throw new FileNotFoundException("升级失败，系统不支持跨大版本升级");
                    }
                }

                this.patchDeses.add(patchDes);

                log.debug("增加" + patchDes.getPatchDir().getPath());


            }
        }catch(FileNotFoundException e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            // Each catch logs the stack trace, then rethrows a fresh exception of the same type;
            // only the PatchLoadException loses its original message.
            throw new FileNotFoundException(e.getMessage());

        }catch(JarLoadException e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            throw new JarLoadException(e.getMessage());
        }catch(PatchLoadException e){
            e.printStackTrace(LogUtil.getErrorStream(log));
            throw new PatchLoadException("加载补丁包失败！");
        }

        List<Patch> execPatches = new ArrayList<Patch>();
        // Guards the single backup before the first newer patch set, and afterwards tells "already
        // latest" apart from a real upgrade.
        boolean isNewVersion = false;

        log.debug("当前版本号："+currVersion);
        for (PatchDes patchDes : this.patchDeses) {

            log.debug("产品版本序列："+patchDes.getVersion());

            // Patch sets at or below the current version are skipped without running anything.
            if (patchDes.greaterThan(this.currVersion)) {
                log.debug("找到新版本..........................");
                if (!isNewVersion) {

                    isNewVersion = true;

                    try {

                        log.debug("开始备份数据库");
                        backupDb();


                    } catch (Exception e) {
                        e.printStackTrace(LogUtil.getErrorStream(log));
                        throw new UpgradeException("数据备份失败！");
                    }
                }

                try {

                    for (Patch patch : patchDes.getPatches()) {

                        // Added before init, so a failure inside init still leaves the patch in
                        // the rollback list, where hadInit decides whether it is called back.
                        execPatches.add(patch);
                        this.currPatch = patch;

                        try {
                            log.debug(patch.getClass()+".init()");
                            patch.init();
                            log.debug(patch.getClass()+".exec()");
                            patch.exec();

                            this.newVersion = patchDes.getVersion();

                        } finally {
                            // dispose runs whether init or exec succeeded or threw.
                            patch.dispose();
                        }
                    }

                    // Set after every completed patch set; a later failing set still throws, so
                    // the XML update below is reached only when all sets succeed.
                    this.result = true;

                } catch (Exception e) {

                    this.operatInfo = "安装失败文件回滚中......";

                    // execPatches spans all patch sets run so far, so rollback covers earlier
                    // completed sets too, walked in the order they ran.
                    for (Patch patch : execPatches) {

                        if (patch.hadInit()) {
                            log.debug("安装文件回滚："+patch.getClass() + ".callback()");

                            try {
                                patch.callback();

                            } catch (Exception e1) {
                                // A failing callback stops the rollback there: later patches are
                                // not called back and the database is not restored.
                                e.printStackTrace(LogUtil.getErrorStream(log));
                                e1.printStackTrace(LogUtil.getErrorStream(log));
                                throw new UpgradeException("安装程序回滚失败！");
                            }

                            // Points getCurrOperate at the patch just rolled back so its state is
                            // what callers see.
                            this.currPatch = patch;
                        }
                    }

                    // Cleared so progress reporting falls back to operatInfo during database
                    // recovery.
                    this.currPatch = null;

                    this.operatInfo = "数据库恢复中......";

                    log.debug(operatInfo);

                    try {
                        // This loads back what backupDb saved.
                        recoverDb();
                    } catch (Exception e1) {
                        e.printStackTrace(LogUtil.getErrorStream(log));
                        e1.printStackTrace(LogUtil.getErrorStream(log));
                        throw new UpgradeException("数据库恢复失败！");
                    }

                    this.result = false;
                    e.printStackTrace(LogUtil.getErrorStream(log));
                    throw new UpgradeException("安装程序安装失败");
                }
            }
        }

        // Reached without running any patch when no folder is newer than currVersion.
        if (!isNewVersion) {
            throw new UpgradeException("已经是最新版本！");
        } else {
            if (result){
            //将最新的版本信息写入XML文件
        	        File file = new File(UpdateConfigure.serverFilePath);
        	        if(!file.exists())
        	        	throw new FileNotFoundException("E3's server.xml not found in config path");
        	            
        	        SAXReader reader = new SAXReader();
        	        Document doc = null;
        	        try {
        	        		// The whole file is parsed so that only the text of the root's version
        	        		// child changes when it is written back.
        	        		doc = reader.read(file);
        	        } catch (DocumentException e) {
        	        		e.printStackTrace(LogUtil.getErrorStream(log));
        	        		throw new UpgradeException("读取版本信息文件失败！");
        	        }
        	            
        	        Element serverE = doc.getRootElement();
        	        Element versionObj = serverE.element("version");
 	        
        	        versionObj.setText(newVersion);
        	            
        	        try {
        	        		// Writes the document back in GBK encoding.
        	        		CommonUtils.writeXmlFile(file, doc, "gbk");
        	        } catch (Exception e) {
        	        		e.printStackTrace(LogUtil.getErrorStream(log));
        	        		throw new UpgradeException("写入最新版本信息失败！");
        	        }
        	}
        }
    }

    public boolean process() {

        return false;
    }

    /**
     * Reports the running patch's own state while one is set, otherwise the last stage message.
     */
    public String getCurrOperate() {

        if (this.currPatch == null)
            return this.operatInfo;
        else {
            return this.currPatch.getCurrState();
        }
    }

    public String getResult() {

        if (this.result)
            return "升级成功!";
        else
            return "升级失败!";
    }


    /**
     * Backs up into home/update/dbbackup, creating it if needed: a mysql home dumps the database that
     * e3mysqldb.config.xml names to E3.sql (mysqldump with its routines and events, whose loading drops and recreates the database), a Firebird home copies home/db/E3.FDB to E3.FDB.
     */
    private void backupDb() throws Exception {

        // The source path is used only on the Firebird branch; the mysql branch dumps straight
        // into targetPath.
        String sourcePath = UpdateConfigure.home + File.separator + "db"
                + File.separator + "E3.FDB";
        String targetPath = UpdateConfigure.home + File.separator + "update"
                + File.separator + "dbbackup" + File.separator + (mysql ? "E3.sql" : "E3.FDB");

        File targetPathFile = new File(UpdateConfigure.home + File.separator
                + "update" + File.separator + "dbbackup");

        // mkdirs also creates a missing update folder, so the backup target always has a parent.
        if (!targetPathFile.exists())
            targetPathFile.mkdirs();

        if (mysql)
            runMysql("mysqldump", ProcessBuilder.Redirect.INHERIT, ProcessBuilder.Redirect.to(new File(targetPath)),
                    "--add-drop-database", "--databases", "--routines", "--events");
        else
            FileUtils.copyFile(sourcePath, targetPath);
        // Set only after the copy or dump has finished.
        this.operatInfo = "数据库备份中......";

        File dbFile = new File(targetPath);

        // Checks only that the backup file now exists.
        if (!dbFile.exists())
            throw new Exception("数据库备份失败!");
            
        log.debug("数据库备份成功");
            
    }

    /**
     * Loads the backup from home/update/dbbackup back: E3.sql into the mysql database, or E3.FDB over home/db/E3.FDB.
     */
    private void recoverDb() throws Exception {

        // Used only when copying the Firebird file back; the mysql branch replays the dump through
        // the client instead.
        String targetPath = UpdateConfigure.home + File.separator + "db"
                + File.separator + "E3.FDB";
        String sourcePath = UpdateConfigure.home + File.separator + "update"
                + File.separator + "dbbackup" + File.separator + (mysql ? "E3.sql" : "E3.FDB");
        this.operatInfo = "数据库恢复中......";
            
        File dbFile = new File(sourcePath);
            
        // Checked before any restore step, so a missing backup leaves the database untouched.
        if (!dbFile.exists())
            throw new FileNotFoundException("数据库恢复失败，找不到数据库文件");
        if (mysql)
            runMysql("mysql", ProcessBuilder.Redirect.from(dbFile), ProcessBuilder.Redirect.INHERIT);
        else
            FileUtils.copyFile(sourcePath, targetPath);
            
        log.debug("数据库恢复成功");
    }

    /**
     * Runs mysqldump or mysql on the host, port and database of e3mysqldb.config.xml's connection.url, the
     * password passed in MYSQL_PWD rather than on the command line; options go before the database name.
     */
    private static void runMysql(String program, ProcessBuilder.Redirect in, ProcessBuilder.Redirect out,
            String... options) throws Exception {
        URI url = URI.create(StringUtils.removeStart(UpdateConfigure.dbConfig.getProperty("connection.url"), "jdbc:"));
        List<String> command = new ArrayList<String>(Arrays.asList(program, "--host=" + url.getHost(),
                "--port=" + (url.getPort() < 0 ? 3306 : url.getPort()),
                "--user=" + UpdateConfigure.dbConfig.getProperty("connection.username")));
        command.addAll(Arrays.asList(options));
        // substring(1) drops the leading slash, leaving "e3db" in the example above as the last
        // argument.
        command.add(url.getPath().substring(1));
        ProcessBuilder builder = new ProcessBuilder(command)
                .redirectInput(in).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("MYSQL_PWD", UpdateConfigure.dbConfig.getProperty("connection.password"));
        // Blocks until the client exits; any non-zero exit code becomes an IOException, which the
        // constructor turns into an UpgradeException.
        if (builder.start().waitFor() != 0)
            throw new IOException(program + " 执行失败");
    }
}
