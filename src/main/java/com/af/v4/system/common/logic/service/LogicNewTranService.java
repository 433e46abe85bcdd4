/*
 * Registers a Spring service bean that has no members.
 */
package com.af.v4.system.common.logic.service;

import org.springframework.stereotype.Service;

@Service
public class LogicNewTranService {
}
