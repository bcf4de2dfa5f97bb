package com.example.ytqcwork.entity;

/**
 * Element type of the unused QuestionAdapter. No member is read anywhere.
 */
public class QuestionEntity {
}
