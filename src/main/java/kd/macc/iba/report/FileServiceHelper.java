/*
 * Moves report files between the attachment file service and the temporary file cache, and builds
 * the absolute URL prefix for links. uploadFile stores bytes permanently and returns the storage
 * path. downloadFile and downloadFileByPath put bytes or a stored file into the temporary cache
 * and return a URL valid for 1800 seconds, which callers prefix with getUrlPrefix. Upload and
 * cache failures are logged and give an empty string rather than an exception.
 */
package kd.macc.iba.report;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.macc.iba.helper.AppCacheServiceHelper;

public class FileServiceHelper {
    private static final Log logger = LogFactory.getLog(FileServiceHelper.class);

    public static String uploadFile(byte[] fileContent, String formId, Object billID, String extension ){
        // A random UUID name keeps repeated uploads for the same bill apart; the extension is
        // passed without a leading dot.
        String fileName = UUID.randomUUID().toString() +"."+extension;
        String filePath = "";  // 文件上传后返回的存储路径
        String appId = "iba";  // 应用的标识
        // 使用getAttachmentFileName方法构建存储路径，传入当前租户ID、账户ID、应用ID、表单ID、主键ID以及文件名作为参数
        String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(),
                RequestContext.get().getAccountId(), appId, formId, billID, fileName);

        try{
            // 创建一个输入流对象用于读取待上传的文件内容,静态方法转输入流,
            InputStream inputStream = new ByteArrayInputStream(fileContent);
            // 创建附件的文件存储服务对象, 获取附件文件服务实例
            FileService fs = FileServiceFactory.getAttachmentFileService();
            // 创建文件对象，指定文件名、存储路径和待上传的文件输入流
            FileItem fi = new FileItem(fileName, path, inputStream);
            fi.setCreateNewFileWhenExists(true);
            filePath = fs.upload(fi);

        } catch(Exception e){
            logger.error("FileServiceHelper : Failed to upload file.",e);
        }
        // Empty when the upload failed; callers treat an empty path as not stored.
        return filePath;
    }

    //保存到临时文件缓存，有1800s 的缓存时间
    public static String downloadFile(byte[] byteArray,String fileName, String extension){
        String url = "";
        // A blank extension defaults to docx, which also ends up in the cached file name, for
        // example title.docx.
        if(StringUtils.isEmpty(extension)){
            extension = "docx";
        }
        if(byteArray != null){
            String fullName = fileName + "."+ extension;
          try(InputStream inputStream = new ByteArrayInputStream(byteArray);){
              // 30*60 keeps the cached file for 1800 seconds; callers prepend getUrlPrefix to the
              // returned URL.
              url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fullName, inputStream, 30*60);
          }catch(Exception e){
              logger.error("FileServiceHelper: Failed to saving file as url.",e);
          }
        }else{
            logger.error("FileServiceHelper: inputObject is null.");
        }
        return url;
    }


    //FileService可以通过路径下载文件内容，输出流
    //临时有1800s 的缓存时间
    public static String downloadFileByPath(String path, String fileName, String extension){
        String url = "";
        if(StringUtils.isEmpty(extension)){
            extension = "docx";
        }
        Map<String, Object> result = new HashMap<>();
        try{
            FileService fs = FileServiceFactory.getAttachmentFileService();
            String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3493.3 Safari/537.36";
            // download returns a map whose inputStream entry carries the content; the extension is
            // passed along with a fixed browser user agent string.
            result = fs.download(path,userAgent,extension);
        }catch (Exception e){
            logger.error("FileServiceHelper: Failed to download file.",e);
        }

        // If download threw, result is still the empty map, so this lookup gives null and only the
        // error branch runs.
        Object inputObject = result.get("inputStream");
        if(inputObject != null){
            String fullName = fileName + "."+ extension;
            // The try-with-resources closes the downloaded stream whether or not caching succeeds.
            try(InputStream input = (InputStream) inputObject;){
                url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fullName, input, 30*60);
            }catch(Exception e){
                logger.error("FileServiceHelper : Failed to saving file as url.",e);
            }
        }else{
            logger.error("FileServiceHelper: inputObject is null.");
        }
        return url;
    }

    public static String getUrlPrefix(){
        // Uses the same fallback order as the chat action's prefix. It tries the client full
        // context path first, then a prefix rebuilt from the protocol, host, optional port and
        // first path segment of the client URL. After that come the domain context URL and then
        // the cached urlprefix, and a non-empty prefix always ends with a slash.
        String prefix = RequestContext.get().getClientFullContextPath();
        if (kd.bos.util.StringUtils.isEmpty(prefix)) {
            String originalUrl = RequestContext.get().getClientUrl();
            if (kd.bos.util.StringUtils.isEmpty(originalUrl)) {
                prefix = UrlService.getDomainContextUrl();
            } else {
                try {
                    URL url = new URL(originalUrl);
                    String protocol = url.getProtocol();
                    String host = url.getHost();
                    int port = url.getPort();
                    String[] segs = url.getPath().split("/");
                    String basePath = segs[1];
                    prefix = protocol + "://" + host + (port == -1 ? "" : (":" + port)) + "/" + basePath + "/";

                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }

        if(kd.bos.util.StringUtils.isEmpty(prefix)) {
            prefix = AppCacheServiceHelper.get("urlprefix");
        }
        if(kd.bos.util.StringUtils.isNotEmpty(prefix) && !prefix.endsWith("/")){
            prefix +="/";
        }
        return prefix;
    }

}
