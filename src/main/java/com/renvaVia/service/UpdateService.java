package com.renvaVia.service;

/**
 * 自动更新：与 UpdateVersionService 相同
 */
public class UpdateService extends UpdateVersionService {
}
