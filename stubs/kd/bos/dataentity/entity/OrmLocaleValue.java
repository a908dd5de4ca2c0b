// Stand-in for the platform's multilingual field value.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
