package net.norrelia.app.pojo;

/**
 * Read-only holder for a question, its answer and its topic; nothing in the class assigns the
 * fields.
 */
public class Faq {
    private String topic;
    private String question;
    private String answer;

    public String getTopic() {
        return topic;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
