package com.pelnenix.pollingsdk.client;

/**
 * State of one survey as the polling SDK reports it through SurveyStateUpdate.
 */
public enum SurveyStateEnum {
    AVAILABLE,
    COMPLETED
}
