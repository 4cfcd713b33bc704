package ss.view;

/** Something shown as a row of a tree or table: its text, image and font */
public interface IDisplayable {

    public String getText();

    public String getImage();

    public String getFont();

}
