package com.midania.crossstitcheditor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

/**
 * A rectangle, ellipse or line defined by a start and end point, with a cached hit-test region.
 */
public final class ShapeTool 
{
    public enum ShapeFillStyle {BORDER, ALL}
    public enum ShapeType {RECTANGLE, ELLIPSE, LINE}

    
    
    private ShapeType shapeType = ShapeType.RECTANGLE;
    private ShapeFillStyle fillStyle = ShapeFillStyle.BORDER;
    private float strokeWidth = 0;
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private Region hitRegion = null;
    
    
    
    /**
     * A LINE is stroked at strokeWidth squares, e.g. square size 20 and width 3 gives a 60 px
     * stroke. Its branch breaks to the final drawPath. RECTANGLE and ELLIPSE return early, and
     * BORDER always uses a 10 px stroke.
     */
    private void drawShape(Canvas canvas, Paint paint)
    {
        // Set drawing options and draw shape
        switch(shapeType)
        {
        	case LINE:
        	{   				
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);				
        		paint.setStrokeWidth(DesignView.getSquareSize() * strokeWidth);
				break;
        	}
        	case RECTANGLE:
        	case ELLIPSE:
	        {        	
	        	switch(fillStyle)
	            {                                         
	            	case BORDER :
	                {        		
	                	paint.setStyle(Paint.Style.STROKE);  
	                	paint.setStrokeWidth(10);
	                	canvas.drawPath(buildPath(), paint);
	                	return;
	                }	              
	                case ALL :
	                {
	                	paint.setStyle(Paint.Style.FILL);                                        
	                	canvas.drawPath(buildPath(), paint);
	                	return;
	                }
	            }
	        	
	        	break;	        	
	        }
        }        
    
        canvas.drawPath(buildPath(), paint);
    }
    
    /**
     * Samples 100 points at equal arc length around the unrotated oval, then rotates only those
     * points. The result is a 100-sided polygon, not a true curve.
     */
    private Path createEllipsePath(Matrix matrix, RectF bounds)
    {
		// Create an oval path and use PathMeasure to get points
		// Approximate the oval with a polygon that is drawn with
		// the supplied transformation matrix to handle rotation
		Path source_path = new Path();		
		source_path.addOval(bounds, Path.Direction.CW);
		PathMeasure measure = new PathMeasure(source_path, false);
		
		final int num_points = 100;
		float length = measure.getLength();
		float[] polygon = new float[2 * num_points];
		for(int i = 0; i < num_points; i++)
		{
			float[] points = new float[2];
			float[] tan = new float[2];
			float dist = ((float)i * length) / ((float)num_points);
			measure.getPosTan(dist, points, tan);
			
			polygon[(i * 2)] = points[0];
			polygon[(i * 2) + 1] = points[1];			
		}
		
		// Use the matrix to calculate coordinate for the given rotation		
		matrix.mapPoints(polygon);		

		// Create the polygon using the refined coordinates
		Path result_path = new Path();		
		result_path.moveTo(polygon[0], polygon[1]);
		for(int i = 1; i < num_points; i++)
		{			
			result_path.lineTo(polygon[(i * 2)], polygon[(i * 2) + 1]);
		} 

		result_path.close();
		
		return result_path;
    }
    
    /**
     * Corners are listed top-left, top-right, bottom-right, bottom-left, so the mapped path stays
     * a closed quadrilateral.
     */
    private Path createRectanglePath(Matrix matrix, RectF bounds)
    {          
		// Get the outline points and create the outline path
		PointF[] outline = new PointF[4];
		float corner_coord[] = new float[8];
		
		// This needs to support rotation so create corner coordinates
		// and use the passed matrix to calculate the results
		corner_coord[0] = bounds.left;
		corner_coord[1] = bounds.top;
		
		corner_coord[2] = bounds.right;
		corner_coord[3] = bounds.top;
		
		corner_coord[4] = bounds.right;
		corner_coord[5] = bounds.bottom;
		
		corner_coord[6] = bounds.left;
		corner_coord[7] = bounds.bottom;
		
		matrix.mapPoints(corner_coord);
		
		for(int i = 0; i < 4; i++)
		{
			outline[i] = new PointF(corner_coord[i * 2], corner_coord[i * 2 + 1]);					
		}
		
		// Build a path from the outline coordinates and return
		Path result_path = new Path();
		result_path.moveTo(outline[0].x,  outline[0].y);
		result_path.lineTo(outline[1].x,  outline[1].y);
		result_path.lineTo(outline[2].x,  outline[2].y);
		result_path.lineTo(outline[3].x,  outline[3].y);
		result_path.close();
		
		return result_path;
	  
    }
    
    /**
     * A LINE with equal points yields an empty path. With strokeWidth 0, rectangles and ellipses
     * use the axis-aligned bounds of the two points. Otherwise the shape is a band from start to
     * end, strokeWidth squares thick and rotated to the line's angle.
     */
    private Path buildPath()
	{
		RectF bounds = null;
		
		Path path = new Path();
		
		// Simple case if creating a line
		if(shapeType == ShapeType.LINE)
		{
			if(startPoint.x != endPoint.x || startPoint.y != endPoint.y)
			{
				path.moveTo(startPoint.x, startPoint.y);
				path.lineTo(endPoint.x, endPoint.y);			
			}
			
			return path;
		}
				
		// Only use optimized case when not rotated
		if(strokeWidth == 0)
		{				
			switch(shapeType)
			{				
				case RECTANGLE:
				{				
					path.addRect(getBounds(), Path.Direction.CW);
					return path;
				}				
				
				case ELLIPSE:
				{
					path.addOval(getBounds(), Path.Direction.CW);
					return path;
				}
			}
		}
		else
		{
			// Build a rectangle
			int rect_length = (int)Math.round(
					Math.sqrt(((endPoint.x - startPoint.x) * (endPoint.x - startPoint.x)) + ((endPoint.y - startPoint.y) * (endPoint.y - startPoint.y))));
			int rect_height = (int)(strokeWidth * DesignView.getSquareSize());
			
			// Get the angle of rotation
			float angle = 0;
			
			// atan only covers -90 to 90 degrees, so 180 is added when the end is left of the
			// start. Example: (30,40) gives 53.13 degrees and (-30,40) gives 126.87. A vertical
			// line uses 90 when y grows and -90 otherwise.
			if(endPoint.x - startPoint.x != 0)
			{
				angle = (float)Math.toDegrees(Math.atan((float)(endPoint.y - startPoint.y) / (float)(endPoint.x - startPoint.x)));
				
				// Handle angles where the end point is left of the start point
				if((endPoint.x - startPoint.x) < 0)
				{
					angle += 180;
				}
			}
			else
			{
				
				angle = endPoint.y - startPoint.y > 0 ? 90 : -90;
			}
			
			// Adjust the rectangle so that the line starts in the middle (vertically)
			int y_shift = (int)(strokeWidth / 2.0f) * DesignView.getSquareSize();
			float shift_amount = (DesignView.getSquareSize() * 0.5f);
			float x_adjust = (strokeWidth % 2) == 0 ? shift_amount : 0;
			float y_adjust = (strokeWidth % 2) == 1 ? shift_amount : 0;
			bounds = new RectF(0, 0, rect_length, rect_height);
			bounds.offsetTo(startPoint.x, startPoint.y - y_shift);
			
			// Rotate the points
			Matrix rotation_matrix = new Matrix();
			Path rotated_path = null;				
			rotation_matrix.setRotate(angle, bounds.left + x_adjust + y_adjust, bounds.centerY() + x_adjust);
			
			switch(shapeType)
			{				
				case RECTANGLE :
				{
					// Create a rotated rectangle	
					rotated_path = createRectanglePath(rotation_matrix, bounds);					
					break;
				}
				case ELLIPSE :
				{
					// Create a rotated path	
					rotated_path = createEllipsePath(rotation_matrix, bounds);					
					break;
				}
            default:
                break;
			}
			
			return rotated_path;
		}
		
		return path;
	}       
    
    /**
     * sort() keeps left <= right and top <= bottom when the end point is above or left of the
     * start.
     */
    private RectF getBounds()
    {
        RectF r = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        r.sort();
        return r;
    }
        
    /**
     * Returns null for an empty shape. The clip rectangle is the path bounds grown by one square
     * on every side, because setPath needs a clip region.
     */
    private Region computeHitRegion()
    {                          
        if(startPoint.equals(endPoint))
        {
            return null;
        }
    
        // Even though this builds the path twice, it's more efficient
        // than doing it every time hit testing is performed
        RectF bounds = new RectF();
        buildPath().computeBounds(bounds, true);
        
        bounds.inset(-DesignView.getSquareSize(), -DesignView.getSquareSize());        
        Region r = new Region(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));        
        r.setPath(buildPath(), r);
        
        return r;
    }
        
    /**
     * A LINE, or a shape with no region, never hits. BORDER with width 0 or over 2 hits when the
     * cell overlaps the region and its 1 px larger copy still extends outside it, so the cell
     * straddles the outline. Other BORDER widths fall through to the centre test used by ALL.
     */
    public boolean intersects(Rect rect)    
    {    
        if(hitRegion == null)
        {
            return false;
        }
        
        boolean hit = false;
        switch(shapeType)
        {
            case ELLIPSE :
            case RECTANGLE:
            {
                switch(fillStyle)
                {                                         
                    case BORDER :
                    {
                        // Need to check intersection with region and outer region
                        
                        if(strokeWidth == 0 || strokeWidth > 2) // Only stroke size of 0 or over 2 can use this method
                        {
                            Region rect_region = new Region(rect);
                            
                            // The outer region is 1 pixel larger all around than the original rectangle 
                            // so that the border spans pixels occupied by both the rectangle and region                           
                            Region outer_rect_region = new Region(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1);
                                                    
                            hit = rect_region.op(hitRegion, Region.Op.INTERSECT) && 
                                    outer_rect_region.op(hitRegion, Region.Op.DIFFERENCE);
                            break;
                        }
                    }
                    case ALL :                        
                    {                        
                        hit = hitRegion.contains(rect.centerX(), rect.centerY());
                        break;
                    }
                }
                
                break;
            }
        }
        
        return hit;
    }
		
    /**
     * The mirrored gradient repeats every 20 px diagonally from the start point, so the outline
     * shows alternating black and white bands.
     */
    public void drawPattern(Canvas canvas)
    {
        // Cannot draw an empty shape
        if(startPoint.equals(endPoint))
        {
            return;
        }

        // Draw to canvas using a black and white gradient pattern
        LinearGradient gradient = new LinearGradient(
            startPoint.x,
            startPoint.y,
            startPoint.x + 20,
            startPoint.y + 20,
            new int[] {Color.BLACK, Color.WHITE, Color.WHITE, Color.BLACK},
            new float[] {0.125f, 0.375f, 0.625f, 0.875f},
            Shader.TileMode.MIRROR);

        Paint p = new Paint();
        p.setShader(gradient);
        drawShape(canvas, p);
    }

    public void drawSolid(Canvas canvas, int color)
    {
        // Cannot draw an empty shape
        if(startPoint.equals(endPoint))
        {
            return;
        }

        Paint fill_color = new Paint();
        // Draw solid background
        fill_color.setColor(color);
        drawShape(canvas, fill_color);
    }

    public ShapeFillStyle getFillStyle()
    {
        return fillStyle;
    }

    /**
     * Returns the live Point. Changing it directly skips the hit region update that
     * setStartPoint() performs.
     */
    public Point getStartPoint()
    {
        return startPoint;
    }

    public Point getEndPoint()
    {
        return endPoint;
    }

    public ShapeType getShapeType()
    {
        return shapeType;
    }

    public float getStrokeWidth()
    {
        return strokeWidth;
    }

    /**
     * Equal points leave hitRegion null, so drawing and hit tests do nothing until new points are
     * set.
     */
    public void reset()
    {
        this.setStartPoint(0, 0);
        this.setEndPoint(0, 0);
    }
    
    public void setFillStyle(ShapeFillStyle f)
    {
        fillStyle = f;
    }

    public void setStartPoint(int x, int y)
    {
        startPoint.set(x, y);
        hitRegion = computeHitRegion();
    }
    
    public void setEndPoint(int x, int y)
    {
        endPoint.set(x, y);
        hitRegion = computeHitRegion();
    }
    
    /**
     * Shape type, stroke width and fill style changes do not rebuild hitRegion. It is refreshed
     * only by the next setStartPoint() or setEndPoint().
     */
    public void setShapeType(ShapeType t)
    {
        shapeType = t;
    }
    
    public void setStrokeWidth(float w)
    {
        strokeWidth = w;
    }
    
}
