package cn.melletor.guard.util;

/**
 * 服务器的配置文件
 */
public class ApiConfig {

  //外网地址
  public static String baseUrl = "https://api.example/driver/";
}
